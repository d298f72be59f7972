/*
 * Shows the current supporter's fundraising teams in a list, or an empty-state panel when there
 * are none, and opens detail, settings, search or campaign screens from it. The team list arrives
 * pre-sorted in the arguments built by newInstance. It is kept in mFundraisingTeams, pushed into
 * the adapter and reflected by updateView. Pull-to-refresh, or returning from the team overview or
 * settings screens, reloads it from the network through getTeamsForSupporter. The add button lists
 * team names in a dialog, and picking one fetches that team's campaigns before the cause screen
 * opens.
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
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.FundraisingTeamsAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.widget.ActivityButton

/**
 * Lists the fundraising teams of the current supporter
 */
class TeamsManagementFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    /**
     * The single source for the adapter, the add dialog and updateView; a dialog index is used
     * directly as an index into this list.
     */
    private var mFundraisingTeams: List<FundraisingTeam>? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: FundraisingTeamsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // `as?` yields null when the key is missing or holds no List, which updateView treats as
        // an empty list; the element type is not checked at runtime.
        mFundraisingTeams =
            arguments?.getSerializable(Const.Keys.KEY_DATA) as? List<FundraisingTeam>
        // The adapter is created here rather than with the view, so the same instance, with its
        // data, is reattached whenever the cached root view is reused.
        mAdapter = FundraisingTeamsAdapter(activity!!)
        mAdapter?.setOnItemClickedListener(this)
        mAdapter?.setData(mFundraisingTeams)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is inflated once and kept in mRootView, so later calls, such as returning
        // from a replaced fragment, hand back the same view, recycler and click wiring.
        if (mRootView == null) {
            mRootView =
                inflater.inflate(R.layout.fragment_myfundraising, container, false)
            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mAdapter
            val startFundraisingButton: ActivityButton? =
                mRootView?.findViewById<ActivityButton>(R.id.btn_start_fundraising)
            startFundraisingButton?.setText(R.string.button_find_team)
            startFundraisingButton?.setOnClickAction { searchTeam() }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_team_organise))
        setNavigationRightItem(R.drawable.ic_add_0, View.OnClickListener {
            val dataList = ArrayList<CharSequence>()
            // Null names become empty strings instead of being skipped, so that dialog positions
            // stay aligned one-to-one with mFundraisingTeams.
            mFundraisingTeams?.forEach { dataList.add(it.name ?: "") }

            UIActionDialog.Builder(activity!!)
                .setTitle(R.string.text_select_team_to_create)
                .setItems(dataList) { _, which ->
                    if (which >= 0) {
                        // `which` is the tapped row; because of the aligned labels, row 2 is
                        // mFundraisingTeams[2].
                        val team = mFundraisingTeams?.get(which)
                        getFundraisingCampaigns(team)
                    }
                }
                .build()
                ?.show(activity?.supportFragmentManager, "")
        })
        val refreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The spinner this starts is stopped by showProgress(false) when the reload completes or
        // fails.
        refreshLayout?.setOnRefreshListener { getTeamsForSupporter() }
        updateView()
        requireView().findViewById<TextView>(R.id.txtEmptyLabel)
            ?.setText(R.string.text_become_a_leader)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only team overview and team settings trigger a reload; REQ_PROFILE_OVERVIEW, set for
        // non-team profiles, does not.
        if (requestCode == Const.Requests.REQ_TEAM_OVERVIEW || requestCode == Const.Requests.REQ_TEAM_SETTING) {
            getTeamsForSupporter()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        // Redraws the rows on every return to the foreground, since the list may have been
        // replaced while the fragment was hidden.
        mAdapter?.notifyDataSetChanged()
        super.onResume()
    }

    override fun showProgress(show: Boolean) {
        // Once the host is finishing, neither the progress bar nor the refresh spinner is touched.
        if (isFinishing) {
            return
        }
        postAction {
            // The end of a load also stops the pull-to-refresh spinner.
            if (!show) mRootView?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            val progressBar =
                mRootView?.findViewById<View>(R.id.page_indicator)
            progressBar?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // The item's type picks the destination: a profile opens its detail screen, a team opens
        // its settings.
        if (data is FundraisingProfile) {
            val myFundraisingDetailFragment: BaseFragment = MyFundraisingDetailFragment.newInstance(data)
            // The request code tells onActivityResult whether a return should reload the teams:
            // team profiles do, other profiles do not.
            if (data.profileType == Const.FundraiseProfileType.TEAM) {
                myFundraisingDetailFragment.setTargetFragment(this, Const.Requests.REQ_TEAM_OVERVIEW)
            } else {
                myFundraisingDetailFragment.setTargetFragment(
                    this,
                    Const.Requests.REQ_PROFILE_OVERVIEW
                )
            }
            replaceFragment(myFundraisingDetailFragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else if (data is FundraisingTeam) {
            val fragment: BaseFragment =
                TeamSettingsFragment.newInstance(data)
            fragment.setTargetFragment(this, Const.Requests.REQ_TEAM_SETTING)
            replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        }
    }

    private fun searchTeam() {
        val fragment =
            SearchTeamFragment.newInstance(Const.SearchTeamType.ORGANISER)
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    private fun getTeamsForSupporter() {
        // Without a stored supporter id nothing is requested, and the current list stays as it is.
        val supporterId = PrefUtils.getSupporterId() ?: return
        val supporterIdValue = supporterId.toInt()
        // timer(0) emits once straight away, so showProgress(true) runs as part of the subscribed
        // chain, before the request that flatMap issues.
        addDisposable(
            Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap {
                    // Asks for each team's "profiles" too, which newInstance sorts on and which
                    // the adapter may show.
                    NetworkClient.apiService.getTeamsForSupporter(
                        supporterIdValue,
                        arrayOf("profiles")
                    )
                }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                    onComplete = { showProgress(false) },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        showProgress(false)
                    },
                    onNext = { mFundraisingTeams = it.body(); mAdapter?.setData(mFundraisingTeams); updateView() }
                )
        )
    }

    /**
     * A null team passes a null id to the request; on success the cause screen receives the
     * campaigns and the team, marked as TEAM and ORGANISER.
     */
    fun getFundraisingCampaigns(fundraisingTeam: FundraisingTeam?) {
        val teamId = fundraisingTeam?.id
        addDisposable(
            Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.getFundraisingCampaigns(teamId, false) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                    onComplete = { showProgress(false) },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        showProgress(false)
                    },
                    onNext = {
                        val profileFundraisingFragment = FundraisingCauseFragment.newInstance(
                            it.body(), fundraisingTeam,
                            Const.FundraiseProfileType.TEAM, Const.SearchTeamType.ORGANISER
                        )
                        replaceFragment(
                            profileFundraisingFragment,
                            "",
                            FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                            false
                        )
                    }
                )
        )
    }

    private fun updateView() {
        // `?:` binds tighter than `==`, so a null list counts as size 0; for example, null gives
        // 0, the empty panel is shown and the list hidden.
        if (mFundraisingTeams?.size ?: 0 == 0) {
            mRootView?.findViewById<RelativeLayout>(R.id.emptyViewLayout)?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE
        } else {
            mRootView?.findViewById<RelativeLayout>(R.id.emptyViewLayout)?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(data: List<FundraisingTeam>?): BaseFragment {
            val bundle = Bundle()
            // For null data no key is stored, and onCreate then reads null, which shows the empty
            // state.
            if (data != null) {
                // Sorts by profile count, highest first, and wraps the result in an ArrayList so
                // it can go into the Bundle as a Serializable. Null counts sort last, so sizes 1,
                // 3 and null become 3, 1, null.
                bundle.putSerializable(Const.Keys.KEY_DATA, ArrayList(data.sortedByDescending { it.profiles?.size }))
            }
            val fragment = TeamsManagementFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
