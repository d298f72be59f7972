/*
 * Shows one fundraising profile: a header with title, cover image, amount raised against the goal
 * and days left, team join and leave controls, and three tabs that share one RecyclerView by
 * swapping its adapter between posts, donations and team members. The profile arrives in the
 * arguments built by newInstance, and targetRequestCode decides the mode: in team overview it
 * shows team details and builds a members adapter, otherwise it shows the campaign and the team
 * join or leave controls. updateData starts every load on view creation and on pull-to-refresh,
 * and each request runs as a zero-delay timer that shows progress, maps the tick to a request and
 * hands the response body to an adapter or to mFundraisingProfile. Donation paging is shared
 * between the scroll listener and getDonations through mContinuationToken and loading. onCreate
 * must run before onCreateView, because the adapters that setTab installs are built there.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import jp.wasabeef.picasso.transformations.CropSquareTransformation

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.adapter.DonationInfoAdapter
import nz.org.calmetix.myworldvision.adapter.FundraisingPostsAdapter
import nz.org.calmetix.myworldvision.adapter.TeamMembersAdapter
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingDonationPage
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.RoundRectTransform
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.Response

/**
 * Screens that this one opens report back through onActivityResult: team search, post editing and
 * profile settings each use their own request code. The members tab, if shown, reports taps
 * through onItemClicked, and the search box drives the member filter through the TextWatcher
 * methods.
 */
class MyFundraisingDetailFragment: BaseFragment(), BaseFragment.OnBackListener,
        BaseListAdapter.OnItemClickedListener,
        View.OnClickListener, TextWatcher {

    private var mRecyclerView: RecyclerView? = null
    private var mTxtSubHeading: TextView? = null
    private var mTxtJoinTeam: TextView? = null

    private var mLineTab0: View? = null
    private var mLineTab1: View? = null
    private var mLineTab2: View? = null

    private var mBtnInvite: ActivityButton? = null
    private var mBtnShare:ActivityButton? = null
    private var mBtnLeave:ImageView? = null
    private var mBtnPost:ImageView? = null

    private var mImgUpdate:ImageView? = null
    private var mImgDonation:ImageView? = null
    private var mImgMembers:ImageView? = null

    private var mSearchField: EditText? = null

    /**
     * The profile every request and header update reads its id, team, campaign and totals from.
     * getFundraisePage replaces it with the server copy. A settings result without data sets it to
     * null, and all later loads then return early.
     */
    internal var mFundraisingProfile: FundraisingProfile? = null

    /**
     * Adapter for the updates tab. Its item taps come back to onItemClicked as
     * FundraisingProfilePost values.
     */
    internal var mFundraisingPostsAdapter: FundraisingPostsAdapter? = null

    private var mDonationInfoAdapter: DonationInfoAdapter? = null

    /**
     * Built only in team overview mode. In any other mode it stays null, and filtering or loading
     * members does nothing.
     */
    private var mTeamMembersAdapter: TeamMembersAdapter? = null

    /**
     * Token the server returns with each donations page. The scroll listener asks for more only
     * while it is non-null, so a null token from the last page ends paging.
     */
    private var mContinuationToken: String? = null

    /**
     * Page size sent with every donations request, for the first page and for each next page.
     */
    private val mDonationInfoPerPage = 10
    /**
     * Set by the scroll listener before it asks for the next donations page and cleared when that
     * page arrives or fails. This stops the repeated scroll events from sending the same request
     * twice.
     */
    private var loading: Boolean = false
    /**
     * True when this screen was opened as the last view. Up and back then return to the start
     * screen rather than popping one fragment.
     */
    private var mIsLastView: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The as? cast gives null when the key is missing or holds another type. That is also the
        // case when newInstance got a null profile, and every loader then returns at its id check.
        mFundraisingProfile = arguments?.getSerializable(Const.Keys.KEY_DATA)
                as? FundraisingProfile

        mFundraisingPostsAdapter = FundraisingPostsAdapter(activity!!)
        mFundraisingPostsAdapter?.setOnItemClickedListener(this)

        mIsLastView = arguments?.getBoolean(Const.Keys.KEY_LAST_VIEW, false) ?: false

        mDonationInfoAdapter = DonationInfoAdapter(activity!!)

        // Only team overview mode gets a members adapter and a listener for member taps.
        if (targetRequestCode == Const.Requests.REQ_TEAM_OVERVIEW) {
            mTeamMembersAdapter = TeamMembersAdapter(activity!!, false)
            mTeamMembersAdapter?.setOnItemClickedListener(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is inflated once and kept. When the fragment's view is recreated, the same
        // views come back, and the lookups and listeners below are not added a second time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_myfundraising_detail, container, false)

            val scrollView = mRootView?.findViewById<NestedScrollView>(R.id.scrollView)
            mTxtSubHeading = mRootView?.findViewById<TextView>(R.id.text_sub_heading)
            mBtnLeave = mRootView?.findViewById<ImageView>(R.id.btn_leave)
            mTxtJoinTeam = mRootView?.findViewById<TextView>(R.id.text_join_team)
            mTxtJoinTeam?.setOnClickListener(this)
            mBtnLeave?.setOnClickListener(this)

            // Team mode puts the team name in the title and the campaign name in the sub-heading,
            // and shows the members tab. It also moves the browser link to btn_goto_sub and hides
            // the join and leave controls.
            if (targetRequestCode == Const.Requests.REQ_TEAM_OVERVIEW) {
                mRootView?.findViewById<TextView>(R.id.text_title)?.text = mFundraisingProfile?.team?.name
                mRootView?.findViewById<ImageView>(R.id.btn_goto)?.visibility = View.GONE
                mRootView?.findViewById<RelativeLayout>(R.id.tab_members)?.visibility = View.VISIBLE
                mRootView?.findViewById<ImageView>(R.id.btn_goto_sub)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@MyFundraisingDetailFragment)
                }

                mBtnLeave?.visibility = View.GONE
                mTxtJoinTeam?.visibility = View.GONE
                mTxtSubHeading?.visibility = View.VISIBLE
                mTxtSubHeading?.text = mFundraisingProfile?.campaign?.name
            }
            else {
                mRootView?.findViewById<TextView>(R.id.text_title)?.text = mFundraisingProfile?.campaign?.name
                mRootView?.findViewById<ImageView>(R.id.btn_goto)?.apply {
                    setOnClickListener(this@MyFundraisingDetailFragment)
                }

                // Outside team mode, the sub-heading, leave button and join link depend on whether
                // the profile has a team name.
                updateTeamUI()
            }

            // false keeps Picasso's cached cover image, since nothing has changed yet on first
            // display.
            updateProfileInfoUI(false)

            mBtnInvite = mRootView?.findViewById<ActivityButton>(R.id.btn_invite)
            mBtnShare = mRootView?.findViewById<ActivityButton>(R.id.btn_share)
            mBtnInvite?.setOnClickListener(this)
            mBtnShare?.setOnClickListener(this)

            mLineTab0 = mRootView?.findViewById<View>(R.id.line_tab_0)
            mLineTab1 = mRootView?.findViewById<View>(R.id.line_tab_1)
            mLineTab2 = mRootView?.findViewById<View>(R.id.line_tab_2)

            mImgUpdate = mRootView?.findViewById<ImageView>(R.id.img_updates)
            mImgDonation = mRootView?.findViewById<ImageView>(R.id.img_donations)
            mImgMembers = mRootView?.findViewById<ImageView>(R.id.img_members)
            mImgUpdate?.setOnClickListener(this)
            mImgDonation?.setOnClickListener(this)
            mImgMembers?.setOnClickListener(this)

            mSearchField = mRootView?.findViewById<EditText>(R.id.search)
            mSearchField?.addTextChangedListener(this)

            mBtnPost = mRootView?.findViewById<ImageView>(R.id.btn_post_txt)
            mBtnPost?.setOnClickListener(this)

            mRecyclerView = mRootView?.findViewById<RecyclerView>(R.id.recycler_view)
            mRecyclerView?.apply {
                layoutManager = object:LinearLayoutManager(this@MyFundraisingDetailFragment.activity) {
                    // Auto-measure lets the list take its full content height inside the
                    // NestedScrollView, which does the scrolling. That is why paging watches the
                    // scroll view and not the RecyclerView.
                    override fun isAutoMeasureEnabled(): Boolean {
                        return true
                    }
                }
            }

            // Load the next page of donations once the list is scrolled to its end
            scrollView?.apply {
                viewTreeObserver?.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
                    override fun onScrollChanged() {
                        val childHeight = mRecyclerView?.getChildAt(0)?.height ?: 0

                        // Paging runs only while the donations tab is showing and the last page
                        // returned a token.
                        if (mRecyclerView?.adapter == mDonationInfoAdapter &&
                            mContinuationToken != null) {
                            val scrollY = this@apply.scrollY
                            // The threshold is the scroll view's content height, minus its own
                            // height, minus the height of the list's first child. Example: content
                            // 3000, viewport 1000 and row 200 give 1800. The largest scrollY is
                            // 3000 - 1000 = 2000, so the next page loads once the user is within
                            // one row of the bottom.
                            val threshold: Int = this@apply.getChildAt(0).height -
                                    this@apply.height - childHeight
                            if (scrollY >= threshold) {
                                if (!loading) {
                                    loading = true
                                    getDonations(mContinuationToken, mDonationInfoPerPage)
                                }
                            }
                        }
                    }
                })
            }

            // The updates tab is the one shown first.
            setTab(0)

            // Back handling is taken over only when this is the last view. It is removed in
            // onPause and added again in onResume.
            if (mIsLastView) {
                addOnBackListener(this)
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The up arrow acts like the back handling: in last-view mode it returns to the start
        // screen, otherwise it pops this fragment.
        setDisplayHomeAsUpEnabled(true, View.OnClickListener {
            if(mIsLastView)
                backToStart()
            else popBackStack()
        })

        if (targetRequestCode == Const.Requests.REQ_TEAM_OVERVIEW)
            setTitle(getString(R.string.title_team_overview))
        else setTitle(getString(R.string.title_fundraising_overview))

        // The settings icon opens the page editor with REQ_PROFILE_SETTING. Its result comes back
        // in onActivityResult, which either reloads the profile or leaves the screen. Nothing
        // happens while the profile is null.
        setNavigationRightItem(R.drawable.ic_settings, View.OnClickListener {
            mFundraisingProfile?.let {

                replaceFragment(FundraisingCreatePageFragment.newInstance(it).apply {
                    setTargetFragment(this@MyFundraisingDetailFragment,
                        Const.Requests.REQ_PROFILE_SETTING)
                }, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
            }
        })

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.apply {
            // Pull-to-refresh repeats the whole initial load. showProgress(false) later stops the
            // spinner.
            setOnRefreshListener { updateData() }
        }

        // Runs on every view creation, including when the kept root view is reused, so data is
        // refetched each time.
        updateData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // resultCode is not checked for any request code. A missing or non-team extra sets the
        // team to null, and updateTeamUI then shows the join link.
        if (requestCode == Const.Requests.REQ_SEARCH_TEAM) {
            val team = data?.getSerializableExtra(Const.Keys.KEY_DATA) as? FundraisingTeam
            mFundraisingProfile?.team = team
            updateTeamUI()
        }
        else if (requestCode == Const.Requests.REQ_ADD_PROFILE_POST) {
            // After a post is added or edited, the posts list is fetched again.
            getFundraisingProfilePosts()
        }
        else if (requestCode == Const.Requests.REQ_PROFILE_SETTING) {
            // The back indicator is set back to the back arrow on return from the settings screen.
            setHomeAsUpIndicator(R.drawable.ic_back)

            // No data from settings leads to the null-profile branch. It clears the profile, tells
            // the fragment that opened this one, and pops this screen. With data, it reloads the
            // profile and sends the same notice.
            if (data == null) {
                mFundraisingProfile = null
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
                popBackStack()
            }
            else {
                getFundraisePage()
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The invite button is the only place that requests REQ_PERMISSION, and it asks only for
        // READ_CONTACTS. A granted result opens the invite screen. A denied one shows a warning
        // and returns before super is called.
        if (requestCode == Const.Requests.REQ_PERMISSION) {
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showWarning(resources.getString(R.string.text_permission_denied))
                    return
                } else {
                    onInvite()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        // Hide the keyboard from the member search before the screen loses focus.
        Utils.hideKeyboard(mSearchField)

        // Paired with onResume, so the back listener is registered only while this fragment is
        // resumed.
        if (mIsLastView) removeOnBackListener(this)
    }

    override fun onResume() {
        super.onResume()
        if (mIsLastView) addOnBackListener(this)
    }

    override fun showProgress(show: Boolean) {
        // Skipped while the screen is finishing. The view changes run inside postAction.
        if (isFinishing) return

        postAction {
            // Hiding also stops the pull-to-refresh spinner, which a refresh started. Showing only
            // reveals the page indicator.
            if (!show) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.apply {
                    isRefreshing = false
                }
            }

            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Back always returns to the start screen and reports the press as handled. It is registered
     * only in last-view mode.
     */
    override fun onBackPressed(): Boolean {
        backToStart()
        return true
    }

    override fun onClick(view: View?) {
        // Any click hides the search keyboard first, whatever the view.
        Utils.hideKeyboard(mSearchField)

        when (view?.id) {
			R.id.text_join_team -> joinTeam()
			R.id.btn_goto_sub,
			R.id.btn_goto -> {
                // Both link buttons open the same support URL in an external browser. Only one of
                // them is shown in each mode.
                Utils.openExternalBrowser(activity!!, mFundraisingProfile?.supportSomeoneUrl)
            }

            R.id.btn_leave -> {
                val title = resources.getString(R.string.text_leave_team)
                val msg = resources.getString(R.string.text_leave_team_warning, mFundraisingProfile?.team?.name)
                // Leaving needs confirmation. Only the positive button calls leaveTeam.
                Utils.buildAlertDialog(activity!!,
                        title, msg)
                        .setNegativeButton(R.string.button_cancel, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        })
                        .setPositiveButton(R.string.button_leave, DialogInterface.OnClickListener { _, _ ->
                            leaveTeam()
                        })
                        .show()
			}
			R.id.btn_invite -> {
                // Contacts permission is needed before the invite screen opens. Without it, the
                // request result comes back through onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    onInvite()
                }
                else {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), Const.Requests.REQ_PERMISSION)
                }
            }

            R.id.btn_share -> {
                // Team profiles share the campaign's member message, and others share its donor
                // message. In both cases a space and the support URL follow.
                val shareMsg = if (Const.FundraiseProfileType.TEAM == mFundraisingProfile?.profileType)
                    mFundraisingProfile?.campaign?.defaultMemberShareMessage + " " + mFundraisingProfile?.supportSomeoneUrl
                else mFundraisingProfile?.campaign?.defaultDonorShareMessage + " " + mFundraisingProfile?.supportSomeoneUrl

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg)
                shareIntent.type = "text/plain"
                // resolveActivity returns null when no app can take a plain-text ACTION_SEND. The
                // chooser is then skipped, which avoids an ActivityNotFoundException.
                if (shareIntent.resolveActivity(activity?.packageManager) != null) {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share)))
                }
			}

            R.id.img_updates -> setTab(0)
            R.id.img_donations -> setTab(1)
            R.id.img_members -> setTab(2)
            R.id.btn_post_txt -> createPost()
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
		// A post tap opens a two-item action dialog. PostActionClickListener gets this fragment
		// and the post's position.
		if (data is FundraisingProfilePost) {
            val actionList: ArrayList<String> = ArrayList()
            actionList.add(resources.getString(R.string.text_edit_post))
            actionList.add(resources.getString(R.string.text_delete_post))

            UIActionDialog.Builder(activity!!)
                    .setTitle(R.string.title_edit_post_action)
                    // The indexes follow the order actionList was filled: 0 edit, 1 asks, then deletes.
                    .setItems(actionList, PostActionClickListener(this, position))
                    .build()?.apply {
                        setOnShowListener({
                            // Index 1 is the delete item, which is coloured as an error.
                            setButtonTextColor(1, ContextCompat.getColor(this@MyFundraisingDetailFragment.activity!!, R.color.colorError))
                        })
                    }?.show(activity?.supportFragmentManager, "")
		}
        else if (data is TeamMember) {
            val actionList: ArrayList<UIActionDialog.Item> = ArrayList()
            // The actions depend on the role. Every member gets "visit page", a Manager also gets
            // "remove manager", and any role other than null or Owner gets "remove from team". So
            // a Manager sees three items, another non-Owner role two, and an Owner or null role
            // one.
            actionList.add(UIActionDialog.Item(resources.getString(R.string.text_visit_page), TeamMemberClickListener(this, data)))

            if (data.role == "Manager")
                actionList.add(UIActionDialog.Item(resources.getString(R.string.text_remove_manager), DialogInterface.OnClickListener { dialog, which -> removeManager(data) }))
            if (data.role != null && data.role != "Owner")
                actionList.add(UIActionDialog.Item(resources.getString(R.string.text_remove_from_team), DialogInterface.OnClickListener { dialog, which -> removeMember(data) }))

            UIActionDialog.Builder(activity!!)
                    .setTitle("${data.supporter?.firstName} ${data.supporter?.lastName}")
                    .setItems(actionList)
                    .build()?.apply {
                        setOnShowListener({
                            // Indexes 1 and 2 are coloured as errors. For a Manager they are both
                            // removal items. For other non-Owner roles, index 1 is "remove from
                            // team" and index 2 does not exist.
                            setButtonTextColor(1, ContextCompat.getColor(this@MyFundraisingDetailFragment.activity!!, R.color.colorError))
                            setButtonTextColor(2, ContextCompat.getColor(this@MyFundraisingDetailFragment.activity!!, R.color.colorError))
                        })
                    }?.show(activity?.supportFragmentManager, "")
        }
	}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each keystroke filters the members list by the current text. Outside team mode there is
        // no adapter, so typing does nothing.
        mTeamMembersAdapter?.setFilter(s?.toString())
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }


    private fun updateData() {
        // The campaign is fetched only when the profile has a campaign code.
        mFundraisingProfile?.campaignCode?.let {
            getFundraisingCampaign(it)
        }
        getFundraisingProfilePosts()
        // A null token asks for the first donations page, and getDonations replaces the list with
        // it instead of appending.
        getDonations(null, mDonationInfoPerPage)

        if (targetRequestCode == Const.Requests.REQ_TEAM_OVERVIEW)
            // Members are loaded only in team mode, the only mode that has an adapter for them.
            getMemberships()
    }

    private fun onInvite() {
        // Opens the contact invite screen for this profile. It is called only once contacts
        // permission is granted.
        replaceFragment(InviteContactsFragment.newInstance(mFundraisingProfile),
                "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    private fun getFundraisingCampaign(campaignCode: String) {
        // timer(0) emits one tick straight away. Progress is therefore shown as part of each
        // subscription, and the tick is then mapped to the request for this campaign code.
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(CampaignRequest(campaignCode))
                .compose(NetworkClient.mySchedulers<Response<FundraisingCampaign>>())
                .subscribeBy(
                        onNext = {
                            val campaign = it.body()?.apply {
                                // The fetched campaign takes the profile's deadline and mission
                                // statement, so the campaign kept on the profile carries the
                                // profile's own values. The header is not redrawn here.
                                deadline = mFundraisingProfile?.deadline
                                defaultMissionStatement = mFundraisingProfile?.missionStatement
                            }
                            mFundraisingProfile?.campaign = campaign
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    fun getFundraisingProfilePosts() {
        // Without a profile id nothing is requested and the current list stays as it is.
        val profileId = mFundraisingProfile?.id ?: return
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(ProfilePostsRequest(profileId))
                .compose(NetworkClient.mySchedulers<Response<List<FundraisingProfilePost>>>())
                .subscribeBy(
                        onNext = {
                            mFundraisingPostsAdapter?.setData(it.body())
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    fun deletePost(fundraisingProfilePost: FundraisingProfilePost?) {
        // The post's profile id and post id are both passed to Utils.safeLet, whose block runs the
        // DeletePost action for this fragment with them.
        Utils.safeLet(fundraisingProfilePost?.fundraisingProfileId,
                fundraisingProfilePost?.id) { profileId, postId ->
            DeletePost(this)(profileId, postId)
        }
    }

    private fun getFundraisePage() {
        // Reloads the profile after a settings change. The header is redrawn with clearCache true,
        // so Picasso drops its cached image for that URL before loading it again.
        val profileId = mFundraisingProfile?.id ?: return
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(FundraisePageRequest(profileId))
                .compose(NetworkClient.mySchedulers<Response<FundraisingProfile>>())
                .subscribeBy(
                        onNext = {
                            mFundraisingProfile = it.body()
                            updateProfileInfoUI(true)
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    fun getMemberships() {
        // Fetches the team's memberships into the members adapter. It is called only in team
        // overview mode, where that adapter exists.
        val profileId = mFundraisingProfile?.id ?: return
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(MembershipsRequest(profileId))
                .compose(NetworkClient.mySchedulers<Response<List<TeamMember>>>())
                .subscribeBy(
                        onNext = {
                            mTeamMembersAdapter?.setData(it.body())
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    private fun removeManager(member: TeamMember) {
        // A manager is removed by the supporter's id, not the membership id. removeMember below
        // uses the membership id.
        Utils.safeLet(mFundraisingProfile?.id, member.supporter?.id) { profileId, supporterId ->
            RemoveManagerAction(this)(profileId, supporterId)
        }
    }

    private fun removeMember(member: TeamMember) {
        Utils.safeLet(mFundraisingProfile?.id, member.id) { profileId, memberId ->
            RemoveMemberAction(this)(profileId, memberId)
        }
    }

    /**
     * A null token loads the first page and replaces the list. A non-null token appends the next
     * page and clears the loading flag set by the scroll listener, as does a failed request.
     */
    private fun getDonations(token: String?, take: Int) {
        // Without a profile id no page is fetched, and loading stays as the scroll listener left
        // it.
        val profileId = mFundraisingProfile?.id ?: return
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(DonationsRequest(profileId, this, token, take))
                .compose(NetworkClient.mySchedulers<Response<FundraisingDonationPage>>())
                .subscribeBy(
                        onNext = {
                            val page = it.body()
                            mContinuationToken = page?.continuationToken
                            if (token == null)
                                mDonationInfoAdapter?.setData(page?.data)
                            else {
                                mDonationInfoAdapter?.addData(page?.data)
                                loading = false
                            }
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                            loading = false
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    private fun leaveTeam() {
        // Leaving needs a profile id. The request passes through LeaveTeamResponseCheck before its
        // result reaches this subscriber.
        val profileId = mFundraisingProfile?.id ?: return
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    showProgress(true)
                }
                .flatMap(LeaveTeamRequest(profileId))
                .flatMap(LeaveTeamResponseCheck)
                .compose(NetworkClient.mySchedulers<Response<Void>>())
                .subscribeBy(
                        onNext = {
                            showInfo(resources.getString(R.string.text_leave_team_success, mFundraisingProfile?.team?.name))
                            mFundraisingProfile?.team = null
                            updateTeamUI()
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        }
                ))
    }

    private fun joinTeam() {
        // The team search result comes back in onActivityResult under REQ_SEARCH_TEAM.
        replaceFragment(SearchTeamFragment.newInstance(Const.SearchTeamType.OVERVIEW,
                mFundraisingProfile).apply {
            setTargetFragment(this@MyFundraisingDetailFragment, Const.Requests.REQ_SEARCH_TEAM)
        }, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    /**
     * Only positions 0, 1 and 2 are handled, and any other value changes nothing. Each tab shows
     * its underline, tints its icon charcoal and the others grey, and puts its adapter on the
     * shared RecyclerView.
     */
    private fun setTab(position: Int) {
        if (position == 0) {
            mLineTab0?.visibility = View.VISIBLE
            mLineTab1?.visibility = View.INVISIBLE
            mLineTab2?.visibility = View.INVISIBLE
            mBtnPost?.visibility = View.VISIBLE
            mSearchField?.visibility = View.GONE

            mImgUpdate?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorCharcoal))
            mImgDonation?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))
            mImgMembers?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))

            mRecyclerView?.adapter = mFundraisingPostsAdapter
        }
        else if (position == 1) {
            mLineTab0?.visibility = View.INVISIBLE
            mLineTab1?.visibility = View.VISIBLE
            mLineTab2?.visibility = View.INVISIBLE
            // The post button is INVISIBLE, so it keeps its space, while the search field uses
            // GONE and takes no space.
            mBtnPost?.visibility = View.INVISIBLE
            mSearchField?.visibility = View.GONE

            mImgUpdate?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))
            mImgDonation?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorCharcoal))
            mImgMembers?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))

            mRecyclerView?.adapter = mDonationInfoAdapter
        }
        else if (position == 2) {
            mLineTab0?.visibility = View.INVISIBLE
            mLineTab1?.visibility = View.INVISIBLE
            mLineTab2?.visibility = View.VISIBLE
            mBtnPost?.visibility = View.INVISIBLE
            // The search field is visible only on the members tab, the only tab whose adapter
            // filters.
            mSearchField?.visibility = View.VISIBLE

            mImgUpdate?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))
            mImgDonation?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorGrey))
            mImgMembers?.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorCharcoal))

            mRecyclerView?.adapter = mTeamMembersAdapter
        }
    }

    private fun createPost() {
        // A new post carries only the profile id and opens in the same editor as an existing post.
        editPost(FundraisingProfilePost().apply {
            fundraisingProfileId = mFundraisingProfile?.id
        })
    }

    fun editPost(post: FundraisingProfilePost) {
        // The editor opens under REQ_ADD_PROFILE_POST. When it returns, onActivityResult reloads
        // the posts.
        startActivityForResult(Intent(activity, DetailsActivity::class.java).apply {
            putExtra(Const.Keys.KEY_VIEW_ID, Const.Views.VIEW_FUNDRAISING_PROFILE_POST)
            putExtra(Const.Keys.KEY_DATA, post)
        }, Const.Requests.REQ_ADD_PROFILE_POST)
        activity?.overridePendingTransition(R.anim.push_up_in, R.anim.fade_out)
    }

    private fun updateTeamUI() {
        // TextUtils.isEmpty is true for both a null and an empty team name. Either case shows the
        // join link and hides the team name and leave button.
        if (TextUtils.isEmpty(mFundraisingProfile?.team?.name)) {
            mTxtSubHeading?.visibility = View.GONE
            mBtnLeave?.visibility = View.GONE
            mTxtJoinTeam?.visibility = View.VISIBLE
        }
        else {
            mTxtSubHeading?.visibility = View.VISIBLE
            mBtnLeave?.visibility = View.VISIBLE
            mTxtJoinTeam?.visibility = View.GONE
            mTxtSubHeading?.text = mFundraisingProfile?.team?.name
        }
    }

    private fun updateProfileInfoUI(clearCache:Boolean) {

        mRootView?.findViewById<ImageView>(R.id.img_icon)?.let {

            // Team mode shows the team's cover image, and other modes show the profile's own cover
            // image.
            var iconUrl = if (targetRequestCode == Const.Requests.REQ_TEAM_OVERVIEW)
                mFundraisingProfile?.team?.coverImageUrl else mFundraisingProfile?.coverImageUrl

            if (iconUrl != null && !iconUrl.contains("http"))
                iconUrl = "https://" + iconUrl

            if (!TextUtils.isEmpty(iconUrl)) {
                if (clearCache) Picasso.with(activity).invalidate(iconUrl)

                // Images larger than 1024 on either side are scaled down to fit a 1024 box,
                // keeping their aspect ratio. Smaller ones are not enlarged. The image is then
                // cropped to a centred square and rounded with radius 0.
                Picasso.with(activity)
                        .load(iconUrl)
                        .resize(1024, 1024)
                        .centerInside()
                        .onlyScaleDown()
                        .transform(CropSquareTransformation())
                        .transform(RoundRectTransform(0.0f))
                        .into(it)
            }
        }

        mRootView?.findViewById<ProgressBar>(R.id.progress_bar)?.let {
            val total = mFundraisingProfile?.totalRaised ?: 0.0
            val goal = mFundraisingProfile?.goal ?: 0.0
            // The bar shows raised as a percentage of the goal, cut to a whole number: 250 raised
            // of 1000 gives 25.
            val progress = (total*100 / goal).toInt()
            it.progress = progress
        }

        mRootView?.findViewById<TextView>(R.id.text_raised)?.let {
            val totalRaised = Utils.getCurrencyFormat(mFundraisingProfile?.totalRaised)
            val totalGoal = Utils.getCurrencyFormat(mFundraisingProfile?.goal)
            it.text = resources.getString(R.string.text_of_raised, totalRaised,
                totalGoal)
        }

        val format = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SERVER_SIMPLE)
        // The deadline string is read as GMT, so its millisecond value can be compared with the
        // current time.
        format.timeZone = TimeZone.getTimeZone("GMT")
        // Without a deadline no days are counted.
        val date = format.parse(mFundraisingProfile?.deadline ?: return)

        val deadlineTime = date.time
        val now = Calendar.getInstance().time.time

        val delta = deadlineTime - now
        if (deadlineTime > now) {
            // Whole days left, rounded down by integer division: 2.5 days ahead shows 2. A
            // deadline at or before now shows the expired text.
            val daysRemained = delta / DateUtils.DAY_IN_MILLIS
			mRootView?.findViewById<TextView>(R.id.text_days_remain)?.text = resources.getString(R.string.text_days_remain, daysRemained.toString())
		}
        else mRootView?.findViewById<TextView>(R.id.text_days_remain)?.setText(R.string.text_expired)
    }

    companion object {
        /**
         * A null profile leaves KEY_DATA out of the arguments. The last-view flag is always
         * stored, false by default.
         */
        fun newInstance(data: FundraisingProfile?, isLastView:Boolean = false): BaseFragment {
            return MyFundraisingDetailFragment().apply {
                arguments = Bundle().apply {
                    data?.let {
                        putSerializable(Const.Keys.KEY_DATA, it)
                    }
                    putBoolean(Const.Keys.KEY_LAST_VIEW, isLastView)
                }
            }
        }
    }
}
