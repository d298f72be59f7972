/*
 * Lists a user's existing fundraising pages so one can be linked to a team, opened for managing,
 * or skipped in favour of creating a new individual page. newInstance packs the campaign, optional
 * team and profile list into the arguments; onCreate reads them back and feeds the list to a
 * LinkProfileAdapter. Whether mTeam is null picks the mode: without a team the Manage button is
 * offered, with one the Continue button is. Continue and Manage both read the adapter's selected
 * item and either start page creation, send a join-team PATCH, or open the page's detail screen.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.LinkProfileAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.HttpException
import retrofit2.Response

class FundraisingLinkPageFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {
    private var mTxtBody: TextView? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLinkProfileAdapter: LinkProfileAdapter? = null
    private var mBtnContinue: ActivityButton? = null
    private var mBtnManage: ActivityButton? = null

    /**
     * All three come only from the arguments bundle in onCreate; a null mTeam means individual
     * mode throughout the fragment.
     */
    private var mFundraisingCampaign: FundraisingCampaign? = null
    private var mFundraisingProfiles: MutableList<FundraisingProfile>? = null
    private var mTeam: FundraisingTeam? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe casts give null when a key is absent or holds another type, so a bundle without
        // a team simply yields individual mode.
        mFundraisingCampaign = arguments?.getSerializable(Const.Keys.KEY_CAMPAIGN) as? FundraisingCampaign
        mTeam = arguments?.getSerializable(Const.Keys.KEY_TEAM) as? FundraisingTeam
        mFundraisingProfiles = arguments?.getSerializable(Const.Keys.KEY_DATA) as? ArrayList<FundraisingProfile>
        // Needs the fragment to be attached, because activity!! throws when it is null.
        mLinkProfileAdapter = LinkProfileAdapter(activity!!).apply {
            setData(mFundraisingProfiles)
            setOnItemClickedListener(this@FundraisingLinkPageFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView, so when the view is recreated (for example on
        // returning from the back stack) this setup is skipped and the earlier button states and
        // text stay as they were.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise_link_page, container, false)

            mTxtBody = mRootView?.findViewById(R.id.text_body)
            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { this.onContinue() }

            mBtnManage = mRootView?.findViewById(R.id.btn_manage)
            mBtnManage?.setOnClickAction { this.onManage() }

            // No team means the user can only manage an existing page; with a team, Continue
            // either joins the selected page to it or creates a new one.
            if (mTeam == null) {
                mBtnManage?.visibility = View.VISIBLE
                mBtnContinue?.visibility = View.GONE

                mTxtBody?.text = getString(R.string.text_existing_individual_page)
            } else {
                mBtnManage?.visibility = View.GONE
                mBtnContinue?.visibility = View.VISIBLE

                // The team's name is inserted into the string; a null name is passed through as it
                // is.
                mTxtBody?.text = getString(R.string.text_link_exiting_page, mTeam?.name)
            }

            mRecyclerView = mRootView?.findViewById(R.id.recycler_view)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)
            mRecyclerView?.adapter = mLinkProfileAdapter

            // Marks step 2 as current by enlarging and bolding its label and hiding the connector
            // lines on either side.
            mRootView?.findViewById<TextView>(R.id.text_step_2)?.apply {
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
            }

            mRootView?.findViewById<View>(R.id.line_step_1)?.visibility = View.INVISIBLE
            mRootView?.findViewById<View>(R.id.line_step_3)?.visibility = View.INVISIBLE
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.title_fundraising_cause))
    }

    /**
     * Returns early once the fragment is finishing; otherwise the visibility change is deferred
     * through postAction.
     */
    override fun showProgress(show: Boolean) {
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Has an effect only in individual mode: non-null item data shows Manage, while null data
     * shows Continue, whose handler creates a new individual page when getSelectedItem returns
     * null.
     */
    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        if (mTeam == null) {
            if (data != null) {
                mBtnManage?.visibility = View.VISIBLE
                mBtnContinue?.visibility = View.GONE
            } else {
                mBtnManage?.visibility = View.GONE
                mBtnContinue?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * With no selected profile this opens the page-creation screen, passing the team id (which may
     * be null); otherwise it joins the selected page to mTeam.
     */
    private fun onContinue() {
        val profile = mLinkProfileAdapter?.getSelectedItem() as? FundraisingProfile
        if (profile == null) {
            mFundraisingCampaign?.let {
                replaceFragment(FundraisingCreatePageFragment.newInstance(it, mTeam?.id, Const.FundraiseProfileType.INDIVIDUAL), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
            return
        }

        joinTeam(profile)
    }

    /**
     * Falls back to page creation in the same way as onContinue when nothing is selected.
     */
    private fun onManage() {
        val profile = mLinkProfileAdapter?.getSelectedItem() as? FundraisingProfile
        if (profile == null) {
            mFundraisingCampaign?.let {
                replaceFragment(FundraisingCreatePageFragment.newInstance(it, mTeam?.id, Const.FundraiseProfileType.INDIVIDUAL), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
            return
        }

        managePage(profile)
    }

    private fun joinTeam(profile: FundraisingProfile) {
        // A profile without an id returns without sending any request or showing progress.
        val profileId = profile.id ?: return
        val teamId = mTeam?.id

        // timer(0) emits a single item straight away, so showProgress(true) runs on subscription
        // before the PATCH is sent.
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.patchFundraisingPage(profileId, PatchData.makeJoinTeamMethod(teamId)) }
                .flatMap { response ->
                    if (response.isSuccessful) {
                        Observable.just(response)
                    } else {
                        Observable.error<Response<Void>>(HttpException(response))
                    }
                }
                .compose(NetworkClient.mySchedulers())

        // On success the list and Continue are hidden and Manage is shown; the profile is also
        // updated in memory, so a later Manage passes the team-linked profile. Progress is hidden
        // in onComplete on success and in onError on failure.
        addDisposable(observable.subscribeBy(
                onNext = { response ->
                    mTxtBody?.setText(R.string.text_join_team_successful)
                    mRecyclerView?.visibility = View.GONE
                    mBtnContinue?.visibility = View.GONE
                    mBtnManage?.visibility = View.VISIBLE

                    profile.teamId = mTeam?.id
                    profile.team = mTeam
                },
                onError = { throwable ->
                    showError(ErrorResponse.parseError(throwable))
                    showProgress(false)
                },
                onComplete = { showProgress(false) }
        ))

    }

    /**
     * The detail fragment is given this fragment as its target with REQ_PROFILE_OVERVIEW, and the
     * back stack is cleared after the replace.
     */
    private fun managePage(profile: FundraisingProfile) {
        val fragment = MyFundraisingDetailFragment.newInstance(profile)
                .apply { setTargetFragment(this@FundraisingLinkPageFragment, Const.Requests.REQ_PROFILE_OVERVIEW) }
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        clearStack()
    }

    companion object {
        /**
         * Campaign and team may be null; a null team opens the page in individual mode, and a null
         * campaign stops Continue and Manage from opening page creation.
         */
        fun newInstance(
                campaign: FundraisingCampaign?,
                team: FundraisingTeam?,
                profiles: MutableList<FundraisingProfile>?
        ): BaseFragment {
            return FundraisingLinkPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(Const.Keys.KEY_CAMPAIGN, campaign)
                    putSerializable(Const.Keys.KEY_TEAM, team)
                    // Copied into an ArrayList because putSerializable needs a Serializable;
                    // onCreate casts it back to ArrayList. A null list is left out.
                    profiles?.let { putSerializable(Const.Keys.KEY_DATA, ArrayList(it)) }
                }
            }
        }
    }
}
