/*
 * Lets the user search teams by name and then join, claim or pick campaigns for the chosen team,
 * depending on the search type given to newInstance. Typing three or more characters starts a
 * search whose results fill TeamsAdapter. A tapped item comes back through onItemClicked, which
 * chooses one of the request chains. Each chain shows progress, runs its network calls and passes
 * the subscription to addDisposable. On success it replaces this fragment or, for a join, reports
 * to the target fragment and pops the back stack; on failure it shows the parsed error.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.Const.FundraiseProfileType
import nz.org.calmetix.myworldvision.Const.Keys
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.TeamsAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

/**
 * A {@link BaseFragment} for searching fundraising teams.
 * Use the {@link SearchTeamFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
class SearchTeamFragment : BaseFragment(), TextWatcher, BaseListAdapter.OnItemClickedListener {

    /**
     * Read from the arguments in onCreate. With OVERVIEW a tap joins the team, with ORGANISER it
     * claims or manages the team, and with any other type it picks campaigns as an individual.
     */
    private var mSearchTeamType = Const.SearchTeamType.FUNDRAISER
    /**
     * The view references are filled once in onCreateView and stay null until then, which is why
     * every use goes through a safe call.
     */
    private var mTxtSearch: AutoCompleteTextView? = null
    private var mResultView: LinearLayout? = null
    private var mTeamAdapter: TeamsAdapter? = null
    private var mResultList: RecyclerView? = null
    private var mTxtResult: TextView? = null
    private var mTxtWarning: TextView? = null
    private var mTxtJoinTeam: TextView? = null
    private var mTxtJoinTeamContact: TextView? = null
    private var mDivider: View? = null
    private var mTxtCreate: TextView? = null

    /**
     * An optional profile from the arguments. Without it, searches send a null campaign code and
     * joinTeam does nothing.
     */
    private var mProfile: FundraisingProfile? = null
    private var mSearchString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt yields 0 when the bundle exists but lacks the key; the FUNDRAISER fallback
        // applies only when arguments itself is null.
        mSearchTeamType = arguments?.getInt(Keys.KEY_SEARCH_TEAM_TYPE) ?: Const.SearchTeamType.FUNDRAISER
        // The safe cast leaves mProfile null when no profile was stored or the stored value has
        // another type.
        mProfile = arguments?.getSerializable(Keys.KEY_DATA) as? FundraisingProfile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            // Views are inflated and wired only while mRootView is null, so a later call returns
            // the same view with its text and listeners already set.
            mRootView = inflater.inflate(R.layout.fragment_search_team, container, false)
            mRootView?.findViewById<View>(R.id.background)?.setOnClickAction { Utils.hideKeyboard(mTxtSearch) }

            mTxtSearch = mRootView?.findViewById(R.id.search)
            // This fragment is the TextWatcher, so each edit reaches onTextChanged.
            mTxtSearch?.addTextChangedListener(this)

            mResultView = mRootView?.findViewById(R.id.view_results)
            mResultView?.visibility = View.INVISIBLE

            mTeamAdapter = TeamsAdapter(activity!!)
            mTeamAdapter?.setOnItemClickedListener(this)
            mResultList = mRootView?.findViewById(R.id.result_list)
            mResultList?.layoutManager = LinearLayoutManager(activity)
            mResultList?.adapter = mTeamAdapter

            mTxtResult = mRootView?.findViewById(R.id.txt_result)
            mTxtWarning = mRootView?.findViewById(R.id.txt_warning)
            mTxtJoinTeam = mRootView?.findViewById(R.id.txt_join_team)
            mTxtJoinTeamContact = mRootView?.findViewById(R.id.txt_join_team_contact)
            mDivider = mRootView?.findViewById(R.id.footer_divider)
            mTxtCreate = mRootView?.findViewById(R.id.txt_create)
            // The create option is shown only after an empty search for types other than
            // FUNDRAISER and OVERVIEW. Tapping it loads the team types first.
            mTxtCreate?.setOnClickAction { onCreateTeam() }

            // OVERVIEW hides the step indicator entirely. The other types mark step 1 as current
            // with a 16sp bold label and hide the lines for steps 2 and 3.
            if (mSearchTeamType == Const.SearchTeamType.OVERVIEW) {
                mRootView?.findViewById<FrameLayout>(R.id.step_indicator)?.visibility = View.GONE
            } else {
                mRootView?.findViewById<TextView>(R.id.text_step_1)?.apply {
                    textSize = 16f
                    setTypeface(null, Typeface.BOLD)
                }
                mRootView?.findViewById<View>(R.id.line_step_2)?.visibility = View.INVISIBLE
                mRootView?.findViewById<View>(R.id.line_step_3)?.visibility = View.INVISIBLE
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.title_find_your_team))
    }

    override fun onPause() {
        super.onPause()
        Utils.hideKeyboard(mTxtSearch)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Any edit first hides the warning and join lines left by onAlreadyHasOwner.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mTxtWarning?.visibility = View.GONE
        mTxtJoinTeam?.visibility = View.GONE
        mTxtJoinTeamContact?.visibility = View.GONE
        this.mSearchString = s.toString()
        // Three or more characters start a search: "Tea" sends a request, while "Te" only hides
        // the results panel. Each qualifying keystroke sends its own request, using the profile's
        // campaign code or null.
        if (mSearchString.length >= 3) {
            getTeams(mSearchString, mProfile?.campaignCode)
        } else {
            mResultView?.visibility = View.INVISIBLE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        val fundraisingTeam = data as? FundraisingTeam
        // The supporter id from preferences is compared with the owner's id to tell apart a team
        // the user already owns.
        val supporterId = PrefUtils.getSupporterId()

        // Branches in order: OVERVIEW joins; ORGANISER with no owner, or with a null team, claims;
        // ORGANISER who owns the team loads its campaigns as TEAM; ORGANISER facing another owner
        // gets the warning; all other types fall through to the last branch.
        if (mSearchTeamType == Const.SearchTeamType.OVERVIEW) {
            // Join the team
            joinTeam(fundraisingTeam)
        } else if (mSearchTeamType == Const.SearchTeamType.ORGANISER
                && fundraisingTeam?.owner == null) {
            // Claim ownership of the team
            claimTeam(fundraisingTeam)

        } else if (mSearchTeamType == Const.SearchTeamType.ORGANISER && fundraisingTeam?.owner != null && (fundraisingTeam.owner?.id == supporterId)) {
            // update campaigns
            getFundraisingCampaigns(fundraisingTeam, FundraiseProfileType.TEAM)

        } else if (mSearchTeamType == Const.SearchTeamType.ORGANISER && fundraisingTeam?.owner != null && (fundraisingTeam.owner?.id != supporterId)) {
            // The page stays open to show the owner warning. The keyboard is hidden here because
            // the return skips the call at the end of the method.
            onAlreadyHasOwner(fundraisingTeam)
            Utils.hideKeyboard(view)
            return
        } else {
            if (mSearchTeamType == Const.SearchTeamType.ORGANISER) {
                getFundraisingCampaigns(fundraisingTeam, FundraiseProfileType.TEAM)
            } else {
                // Types other than OVERVIEW and ORGANISER, such as FUNDRAISER, load campaigns as
                // an individual.
                getFundraisingCampaigns(fundraisingTeam, FundraiseProfileType.INDIVIDUAL)
            }
        }

        Utils.hideKeyboard(view)
    }

    override fun showProgress(show: Boolean) {
        // Returns without touching views when isFinishing is true. Otherwise the change goes
        // through postAction, because doOnNext calls this on the timer's computation thread.
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun onCreateTeam() {
        Utils.hideKeyboard(mTxtSearch)
        getTeamTypes()
    }

    private fun getTeams(name: String, campaignCode: String?) {
        // timer(0) emits a single 0L and completes. That gives TeamsFunction the Long it expects
        // and shows progress just before the request; every chain in this class starts this way.
        val task = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(TeamsFunction(name, campaignCode))
                .compose(NetworkClient.mySchedulers<Response<List<FundraisingTeam>>>())

        // onError shows the parsed error and clears progress, and onComplete clears progress after
        // a result.
        addDisposable(task.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val data = it.body()
                    if (data == null || data.size == 0) {
                        // A null or empty body shows the no-results text and hides the list.
                        mTxtResult?.setText(R.string.text_no_results)
                        mResultList?.visibility = View.GONE
                        // Create-team is offered only outside FUNDRAISER and OVERVIEW, for example
                        // for ORGANISER, so an organiser who finds nothing can create the team.
                        if (mSearchTeamType == Const.SearchTeamType.FUNDRAISER
                                || mSearchTeamType == Const.SearchTeamType.OVERVIEW) {
                            mDivider?.visibility = View.GONE
                            mTxtCreate?.visibility = View.GONE
                        } else {
                            mDivider?.visibility = View.VISIBLE
                            mTxtCreate?.visibility = View.VISIBLE
                        }
                    } else {
                        mTxtResult?.setText(R.string.text_results)
                        mResultList?.visibility = View.VISIBLE
                        mDivider?.visibility = View.GONE
                        mTxtCreate?.visibility = View.GONE
                    }
                    mTeamAdapter?.setData(it.body())
                    mResultView?.visibility = View.VISIBLE
                }
        ))
    }

    private fun getTeamTypes() {
        val task = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(TeamTypesFunction)
                .compose(NetworkClient.mySchedulers<Response<List<TeamTypes>>>())

        // On success FundraisingCreateTeamFragment opens with the current search text and the
        // received team types list.
        addDisposable(task.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val fragment = FundraisingCreateTeamFragment.newInstance(mTxtSearch?.text.toString(), it.body())
                    replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }
        ))
    }

    private fun claimTeam(fundraisingTeam: FundraisingTeam?) {
        // Returns without any request or progress when the team or its id is null.
        val fundraisingTeamId = fundraisingTeam?.id ?: return

        // Two requests run in sequence: the claim PATCH, then the team's campaigns only if the
        // PATCH succeeded. A failed PATCH reaches onError as an HttpException.
        val task = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(ClaimTeamPatchFunction(fundraisingTeamId))
                .flatMap(ClaimTeamCampaignsFunction(fundraisingTeamId))
                .compose(NetworkClient.mySchedulers<Response<List<FundraisingCampaign>>>())

        // On success the cause page opens for this team with the TEAM profile type and the current
        // search type.
        addDisposable(task.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val fragment = FundraisingCauseFragment.newInstance(it.body(), fundraisingTeam,
                            FundraiseProfileType.TEAM, mSearchTeamType)
                    replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }
        ))
    }

    /**
     * The team id may be null and is passed to the request unchanged. The cause page then receives
     * the campaigns, the team, the given profile type and the search type.
     */
    private fun getFundraisingCampaigns(fundraisingTeam: FundraisingTeam?, fundraiseType: String) {
        val fundraisingTeamId = fundraisingTeam?.id

        val task = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(FundraisingCampaignsFunction(fundraiseType, fundraisingTeamId))
                .compose(NetworkClient.mySchedulers<Response<List<FundraisingCampaign>>>())

        addDisposable(task.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val fragment = FundraisingCauseFragment.newInstance(it.body(), fundraisingTeam,
                            fundraiseType, mSearchTeamType)
                    replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }
        ))
    }

    private fun joinTeam(fundraisingTeam: FundraisingTeam?) {
        // Joining needs the profile from the arguments; without its id the method returns before
        // any request.
        val fundraisingProfileId = mProfile?.id ?: return
        val fundraisingTeamId = fundraisingTeam?.id

        // The chain PATCHes the profile's fundraising page with the team. JoinTeamResponseFunction
        // then turns a failed reply into an error, so onNext runs only after a successful join.
        val task = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(JoinTeamPatchFunction(fundraisingProfileId, fundraisingTeamId))
                .flatMap(JoinTeamResponseFunction)
                .compose(NetworkClient.mySchedulers<Response<Void>>())

        // On success the team goes to the target fragment as KEY_DATA with RESULT_OK, called
        // directly on that fragment. This fragment is popped even when there is no target.
        addDisposable(task.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    // Go back to My Fundraising Detail
                    val intent = Intent(activity, MyFundraisingDetailFragment::class.java)
                    intent.putExtra(Keys.KEY_DATA, fundraisingTeam)
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                    popBackStack()
                }
        ))
    }

    private fun onAlreadyHasOwner(team: FundraisingTeam?) {
        val contactName = "${team?.owner?.firstName} ${team?.owner?.lastName}".trim()

        // Only the final seven characters of the text_join_the_team string are clickable, so that
        // string must be at least seven characters long or setSpan throws.
        val ssb = SpannableString(getString(R.string.text_join_the_team))
        val endIndex = ssb.length
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The link loads the team's campaigns anyway, as TEAM for organisers and as
                // INDIVIDUAL for other types.
                val profileType = if (mSearchTeamType == Const.SearchTeamType.ORGANISER)
                    FundraiseProfileType.TEAM
                else
                    FundraiseProfileType.INDIVIDUAL
                getFundraisingCampaigns(team, profileType)
            }
        }, endIndex - 7, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        mTxtJoinTeam?.setMovementMethod(LinkMovementMethod.getInstance())
        mTxtJoinTeam?.setText(ssb, TextView.BufferType.SPANNABLE)

        // Html.fromHtml with mode flags exists only from API 24 (N), so older devices use the
        // single-argument form. The formatted string receives the full contact name and the
        // owner's first name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mTxtWarning?.text = Html.fromHtml(getString(R.string.text_team_already_has_owner, contactName, team?.owner?.firstName))
        } else {
            mTxtWarning?.text = Html.fromHtml(getString(R.string.text_team_already_has_owner, contactName, team?.owner?.firstName), Html.FROM_HTML_MODE_COMPACT)
        }

        // Replaces the results list with the warning, join link and contact lines; the next edit
        // in onTextChanged hides them again.
        mTxtResult?.setText(R.string.text_team_already_has_owner_title)
        mResultList?.visibility = View.GONE
        mDivider?.visibility = View.GONE
        mTxtWarning?.visibility = View.VISIBLE
        mTxtJoinTeam?.visibility = View.VISIBLE
        mTxtJoinTeamContact?.visibility = View.VISIBLE
    }

    companion object {
        /**
         * searchTeamType is stored as an int. The profile is optional and is left out of the
         * bundle when null.
         */
        fun newInstance(searchTeamType: Int, fundraisingProfile: FundraisingProfile? = null): BaseFragment {
            val bundle = Bundle()
            bundle.putInt(Keys.KEY_SEARCH_TEAM_TYPE, searchTeamType)
            fundraisingProfile?.let {
                bundle.putSerializable(Keys.KEY_DATA, fundraisingProfile)
            }

            val fragment = SearchTeamFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
