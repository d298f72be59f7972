/*
 * Shows the notifications stored in the local Realm database as a vertical list. onCreate runs the
 * query, builds the adapter and registers a change listener that pushes the live results back into
 * the adapter. onCreateView then attaches that adapter to the RecyclerView, so it depends on
 * onCreate having run first. Item clicks are received but ignored.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.NotificationAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.Notification

class NotificationFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    private var mAdapter: NotificationAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    private var mNotifications: RealmResults<Notification>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_list, container, false)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            // mAdapter is already set here because the fragment lifecycle calls onCreate before
            // onCreateView.
            mRecyclerView?.adapter = mAdapter
        }

        return mRootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.text_notification))
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    private fun setupAdapter() {
        // The live results are kept in a field so the object and its change listener stay
        // referenced for the fragment's lifetime.
        mNotifications = Database.getNotifications()
        // On any change, the whole result collection is passed back to the adapter, and the change
        // set argument is ignored.
        mNotifications?.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Notification>> { _, _ ->
            mAdapter?.setData(mNotifications)
        })
        // activity!! throws if the fragment has no host activity; by onCreate the fragment is
        // already attached.
        mAdapter = NotificationAdapter(activity!!).apply {
            setData(mNotifications)
            setOnItemClickedListener(this@NotificationFragment)
        }
    }

    /**
     * Intentionally a no-op.
     */
    override fun onItemClicked(position: Int, item: Any?, action: Runnable?) {
        // Currently the notifications are not clickable
    }

    companion object {
        /**
         * Factory that returns a new instance typed as BaseFragment.
         */
        fun newInstance(): BaseFragment = NotificationFragment()
    }
}
