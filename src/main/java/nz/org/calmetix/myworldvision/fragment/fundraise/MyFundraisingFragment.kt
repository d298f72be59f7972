/*
 * Shows the signed-in supporter's fundraising profiles as a list and reloads that list from the
 * network. newInstance copies the list into the fragment's arguments, and onCreate reads it back
 * into mFundraisingProfiles and the adapter before any view exists. A reload runs on
 * pull-to-refresh or when a profile-overview result comes back. It replaces the list, feeds it to
 * the adapter and re-runs updateView, which switches between the list and the empty layout.
 * Tapping a row opens a detail fragment that targets this one, and both the add button and the
 * toolbar item open StartFundraisingFragment.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.FundraisingProfilesAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.widget.ActivityButton

class MyFundraisingFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: FundraisingProfilesAdapter? = null
    /**
     * Shared by onCreate, the network reload and onItemClicked, and replaced as a whole on each
     * reload. Null and empty are treated alike by updateView.
     */
    private var mFundraisingProfiles: List<FundraisingProfile>? = null

    companion object {
        fun newInstance(data: List<FundraisingProfile>?): BaseFragment {
            val bundle = Bundle()
            if (data != null) {
                // Copied into an ArrayList because putSerializable needs a Serializable value. A
                // null list leaves the key absent, so onCreate reads null.
                bundle.putSerializable(Const.Keys.KEY_DATA, ArrayList(data))
            }
            val fragment = MyFundraisingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The safe cast gives null instead of throwing when the key is missing or holds another
        // type.
        mFundraisingProfiles = if (arguments != null) arguments!!.getSerializable(Const.Keys.KEY_DATA) as? List<FundraisingProfile> else null
        // Created here, not in onCreateView, so the adapter and its data survive the view being
        // recreated; activity!! requires the fragment to be attached.
        mAdapter = FundraisingProfilesAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
        mAdapter?.setData(mFundraisingProfiles)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation happens only once; later calls return the cached root, so the adapter and
        // click actions are wired a single time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_myfundraising, container, false)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter
            val btnStartFundralsing = mRootView?.findViewById<ActivityButton>(R.id.btn_start_fundraising)
            btnStartFundralsing?.setOnClickAction { startFundraising() }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_my_fundraising))
        setNavigationRightItem(R.drawable.ic_add_0, View.OnClickListener {
            startFundraising()
        })

        val refreshLayout = this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout?.setOnRefreshListener {
            getFundraisingProfilesForSupporter()
        }
        // Shows either the list or the empty layout for the data taken from the arguments, before
        // any reload has run.
        updateView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the profile-overview request code triggers a reload; team-overview results and any
        // other code go straight to the superclass.
        if (requestCode == Const.Requests.REQ_PROFILE_OVERVIEW) {
            getFundraisingProfilesForSupporter()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        // Rebinds every visible row from the adapter's current data each time the fragment
        // resumes.
        mAdapter?.notifyDataSetChanged()
        super.onResume()
    }

    override fun showProgress(show: Boolean) {
        // Nothing is changed once the host is finishing; otherwise the visibility change runs
        // inside postAction.
        if (isFinishing) {
            return
        }
        postAction {
            // As on the page detail, the end of a load also stops the pull-to-refresh spinner.
            if (!show) mRootView?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // The detail fragment gets the item at position from mFundraisingProfiles, while the team
        // check below reads the clicked data argument.
        val detailFragment = MyFundraisingDetailFragment.newInstance(mFundraisingProfiles?.get(position))
        val fundraisingProfile = data as? FundraisingProfile

        // Team profiles use REQ_TEAM_OVERVIEW as request code and all others REQ_PROFILE_OVERVIEW;
        // only the latter makes onActivityResult reload.
        if (fundraisingProfile?.profileType == Const.FundraiseProfileType.TEAM) {
            detailFragment.setTargetFragment(this, Const.Requests.REQ_TEAM_OVERVIEW)
        } else {
            detailFragment.setTargetFragment(this, Const.Requests.REQ_PROFILE_OVERVIEW)
        }
        replaceFragment(detailFragment, "",
                FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    private fun startFundraising() {
        replaceFragment(StartFundraisingFragment.newInstance(), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    /**
     * Each response body replaces the list, goes to the adapter and re-runs updateView. Errors go
     * to showError, and both error and completion hide progress.
     */
    private fun getFundraisingProfilesForSupporter() {
        // If no supporter id is stored, the reload does nothing.
        val supporterId = PrefUtils.getSupporterId()?.toInt()
        if (supporterId != null) {
            // A zero-delay timer emits once, so showProgress(true) runs inside the chain before
            // flatMap sends the request; the subscription is registered through addDisposable.
            addDisposable(Observable.timer(0, TimeUnit.SECONDS).doOnNext {
                showProgress(true)
            }.flatMap {
                // Asks only for INDIVIDUAL profiles of this supporter, with false and two nulls as
                // the remaining arguments.
                NetworkClient
                        .apiService
                        .getFundraisingProfilesForSupporter(supporterId, false,
                                Const.FundraiseProfileType.INDIVIDUAL, null, null)
            }.compose(NetworkClient.mySchedulers()).subscribeBy(
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        showProgress(false)
                    },
                    onComplete = {
                        showProgress(false)
                    },
                    onNext = {
                        mFundraisingProfiles=it.body()
                        mAdapter?.setData(mFundraisingProfiles)
                        updateView()
                    }
            ))
        }
    }

    private fun updateView() {
        // Elvis binds tighter than ==, so this reads (size ?: 0) == 0: a null list gives 0 and
        // shows the empty layout, as does an empty one. view!! requires the view to exist.
        if (mFundraisingProfiles?.size ?: 0 == 0) {
            (view!!.findViewById(R.id.emptyViewLayout) as RelativeLayout?)?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE
        } else {
            (view!!.findViewById(R.id.emptyViewLayout) as RelativeLayout?)?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
        }
    }
}
