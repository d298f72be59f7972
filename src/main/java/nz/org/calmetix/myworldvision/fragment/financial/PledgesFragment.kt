/*
 * Shows the user's pledges in a list backed by a live Realm query, and lets the user open a
 * pledge's details or give to a cause in the external browser. onCreate builds the adapter and
 * subscribes it to pledge changes before any view exists. onCreateView wires the cached layout to
 * that adapter, and onViewCreated sets the title and button label. Item clicks go through
 * onItemClicked into onViewDetails, which picks the navigation style from a constant flag.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import java.io.Serializable
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.PledgesAdapter
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.Utils

class PledgesFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    private var mBtnGive: Button? = null
    private var mRecyclerView: RecyclerView? = null
    private var mPledges: RealmResults<Pledge>? = null
    private var mAdapter: PledgesAdapter? = null
    /**
     * Holds the credit cards first and the direct debits second.
     */
    private var mPaymentMethods: Pair<List<PaymentMethod>, List<PaymentMethod>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mPaymentMethods = Pair(Database.getCreditCards(), Database.getDirectDebits())
        // On every change the same live results are handed back to the adapter, and the change set
        // is not used; if Database.pledges is null, no listener is added and the adapter receives
        // null.
        mPledges = Database.pledges?.also {
            it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Pledge>> {
                override fun onChange(results: RealmResults<Pledge>, changeSet: OrderedCollectionChangeSet?) {
                    mAdapter?.setData(mPledges)
                }
            })
        }
        // The adapter is built here, not in onCreateView, so it outlives view recreation;
        // activity!! throws if the fragment is not attached.
        mAdapter = PledgesAdapter(activity!!).also {
            it.setOnItemClickedListener(this@PledgesFragment)
            it.setData(mPledges)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The view tree is inflated only once and reused on later calls, with its list and button
        // already wired.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_pledges, container, false)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter
            mBtnGive = mRootView?.findViewById(R.id.btnGive)
            mBtnGive?.setOnClickAction { onGiveToAnother() }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_pledges))

        // The first-cause label shows only when the results exist and are empty: 0 pledges gives
        // "give to a cause", while 3 pledges or null results give "give to another cause".
        if (null != mPledges && 0 == mPledges!!.size) mBtnGive?.setText(R.string.button_give_to_a_cause) else mBtnGive?.setText(R.string.button_give_to_another_cause)
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        var pledge: Pledge? = null
        // Data that is not a Pledge leaves pledge null, so a null id is passed on.
        data?.let { pledge = it as? Pledge }
        onViewDetails(Const.Views.VIEW_PLEDGE_DETAILS, pledge?.getId())
    }

    private fun onGiveToAnother() {
        val url: String = NetworkClient.getPledgeUrl()
        Utils.openExternalBrowser(activity!!, url)
    }

    private fun onViewDetails(viewId: String, data: Any? = null) {
        // In tab mode, only the pledge-details id does anything, replacing this fragment with a
        // fade; otherwise a details screen opens with a slide animation.
        if (Const.TAB_NAVIGATION) {
            when (viewId) {
                Const.Views.VIEW_PLEDGE_DETAILS -> replaceFragment(PledgeDetailsFragment.newInstance(data as String?), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
        } else {
            Utils.viewDetails(activity!!, viewId, data as Serializable?)
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    companion object {
        fun newInstance(): BaseFragment {
            val args = Bundle()
            val fragment = PledgesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
