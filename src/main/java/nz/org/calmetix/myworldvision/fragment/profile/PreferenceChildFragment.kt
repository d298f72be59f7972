/*
 * Shows one preference category (notifications, regions or interests) as a sorted list of
 * toggleable items, and saves each toggle back to the database. newInstance stores the category
 * key in the arguments. onCreate reads that key and builds the adapter, and onCreateView attaches
 * the adapter to a list inflated only once. Clicks return through onItemClicked, which uses the
 * same key to find the stored record by id and write its new state in a Realm transaction.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.realm.Realm

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.PreferencesAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.PreferenceItem

class PreferenceChildFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PreferencesAdapter? = null
    private var mPreference: String? = null

    companion object {
        /**
         * A null preference leaves the key out of the bundle, so onCreate reads null and the
         * fragment shows an empty list with a blank adapter title.
         */
        fun newInstance(preference: String?): BaseFragment {
            val bundle = Bundle()
            if (preference != null) {
                bundle.putString(Const.Keys.KEY_DATA, preference)
            }
            val fragment = PreferenceChildFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPreference = arguments?.getString(Const.Keys.KEY_DATA)
        // The adapter is built here, before any view exists, so onCreateView can attach it as soon
        // as the list is inflated.
        setupAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView is kept on the fragment, so a later onCreateView returns the same view and
        // adapter without inflating again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_list, container, false)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        // The raw key is capitalized for the toolbar, so "regions" becomes "Regions"; the adapter
        // gets a separate title from string resources.
        setTitle(mPreference?.beginWithUpperCase())
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        when (mPreference) {
            "interests" -> {
                val item = data as? PreferenceItem
                // If no record has this id, nothing is written; otherwise the clicked item's
                // selected flag is copied onto the record, which is then saved over the existing
                // row.
                Database.getInterestCauseById(item?.id)?.let { dataItem ->
                    Database.executeTransaction(Realm.Transaction {
                        dataItem.selected = item?.selected
                        it?.copyToRealmOrUpdate(dataItem)
                    })
                }
            }
            "regions" -> {
                val item = data as? PreferenceItem
                Database.getInterestRegionById(item?.id)?.let { dataItem ->
                    Database.executeTransaction(Realm.Transaction {
                        dataItem.selected = item?.selected
                        it?.copyToRealmOrUpdate(dataItem)
                    })
                }
            }
            "notifications" -> {
                val item = data as? PreferenceItem
                Database.getNotificationItemById(item?.id)?.let { dataItem ->
                    Database.executeTransaction(Realm.Transaction {
                        // Notification records take the flag through setEnabled instead of a
                        // selected field.
                        dataItem.setEnabled(item?.selected)
                        it?.copyToRealmOrUpdate(dataItem)
                    })
                }
            }
        }
    }

    private fun setupAdapter() {
        val items = ArrayList<PreferenceItem>()
        val preferenceName = when (mPreference) {
            "notifications" -> {
                // Each record becomes a PreferenceItem with its id, name and flag, and the record
                // itself is kept in data; a null notification list yields no items.
                Database.getNotificationItems()?.forEach {
                    val item = PreferenceItem()
                    item.id = it.getId()
                    item.label = it.getName()
                    item.selected = it.getEnabled()
                    item.data = it
                    items.add(item)
                }
                getString(R.string.title_notifications)
            }
            "regions" -> {
                Database.interestRegions.forEach {
                    val item = PreferenceItem()
                    item.id = it.id
                    item.label = it.name
                    item.selected = it.selected
                    item.data = it
                    items.add(item)
                }
                getString(R.string.title_regions)
            }
            "interests" -> {
                Database.interestCauses.forEach {
                    val item = PreferenceItem()
                    item.id = it.id
                    item.label = it.name
                    item.selected = it.selected
                    item.data = it
                    items.add(item)
                }
                getString(R.string.title_interests)
            }
            else -> ""
        }
        // Items are ordered by label, so the list does not follow database order.
        if (items.size > 1) items.sortBy { it.label }

        mAdapter = PreferencesAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
        mAdapter?.setTitle(preferenceName)
        mAdapter?.setData(items)
    }

    private fun String.beginWithUpperCase(): String {
        return when (length) {
            // An empty string stays empty and a single character is uppercased whole; otherwise
            // only the first character changes.
            0 -> ""
            1 -> toUpperCase()
            else -> this[0].toUpperCase() + substring(1)
        }
    }
}
