/*
 * Lets a supporter pick a fundraising cause and then routes them to creating, linking or managing
 * a fundraising page. The campaigns, team, fundraise type and search team type come in through the
 * arguments bundle and are read once in onCreate. onCreateView builds the spinner from the
 * campaign names and chooses between the picker and a message-only layout. Spinner selection
 * drives updateHeroImage. The fundraise button either opens page creation directly or runs a
 * profile lookup whose RunnableAdapter callback decides the next screen from the supporter's
 * existing pages.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const.FundraiseProfileType
import nz.org.calmetix.myworldvision.Const.Keys
import nz.org.calmetix.myworldvision.Const.Requests
import nz.org.calmetix.myworldvision.Const.SearchTeamType
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.HighlightArrayAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

class FundraisingCauseFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    companion object {
        /**
         * Null campaigns or team are simply left out of the bundle, so onCreate reads them back as
         * null. The list is copied into an ArrayList so it can be stored as a Serializable.
         */
        fun newInstance(fundraisingCampaigns: List<FundraisingCampaign>?,
                        team: FundraisingTeam?, fundraiseType: String?, searchTeamType: Int): BaseFragment {
            val arg = Bundle()
            if (fundraisingCampaigns != null) {
                arg.putSerializable(Keys.KEY_DATA, ArrayList(fundraisingCampaigns))
            }
            if (team != null) {
                arg.putSerializable(Keys.KEY_TEAM, team)
            }
            arg.putString(Keys.KEY_FUNDRAISE_TYPE, fundraiseType)
            arg.putInt(Keys.KEY_SEARCH_TEAM_TYPE, searchTeamType)
            return FundraisingCauseFragment().apply { arguments = arg }
        }
    }

    private var mFundraisingCampaigns: MutableList<FundraisingCampaign>? = null
    private var mTeam: FundraisingTeam? = null
    private var mFundraiseType: String? = null
    private var mSearchTeamType: Int = SearchTeamType.FUNDRAISER

    private var mSpinnerAdapter: HighlightArrayAdapter? = null
    private var mSpinner: Spinner? = null
    private var mImgHero: ImageView? = null
    private var mImgCover: View? = null
    private var mTxtBody: TextView? = null
    private var mPledgeCard: FrameLayout? = null
    private var mDivider: View? = null
    private var mSpinnerHint: TextView? = null

    private var mBtnFundraise: ActivityButton? = null
    private var mBtnReturn: ActivityButton? = null
    private var mBtnManage: ActivityButton? = null
    private var mBtnManagePages: ActivityButton? = null

    private var mProfileToManage: FundraisingProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe casts give null for a missing key. getInt returns 0 for a missing key whenever
        // arguments exist, so the FUNDRAISER fallback applies only when there is no arguments
        // bundle at all.
        mFundraisingCampaigns = arguments?.getSerializable(Keys.KEY_DATA) as? ArrayList<FundraisingCampaign>
        mTeam = arguments?.getSerializable(Keys.KEY_TEAM) as? FundraisingTeam
        mFundraiseType = arguments?.getString(Keys.KEY_FUNDRAISE_TYPE)
        mSearchTeamType = arguments?.getInt(Keys.KEY_SEARCH_TEAM_TYPE)
                ?: SearchTeamType.FUNDRAISER
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is cached in mRootView. When the fragment's view is recreated, for example
        // on returning from the back stack, the same view is returned and none of this setup runs
        // again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise_cause,
                    container, false)

            mSpinner = mRootView?.findViewById(R.id.cause_spinner)

            // Names are added in list order, so spinner position N matches
            // mFundraisingCampaigns[N], which onFundraise and updateHeroImage depend on.
            val causes = ArrayList<String?>()
            mFundraisingCampaigns?.forEach {
                causes.add(it.name)
            }
            mSpinnerAdapter = HighlightArrayAdapter(activity!!,
                    android.R.layout.simple_spinner_item, causes.toTypedArray())
            mSpinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mSpinnerAdapter?.setSelection(0)
            mSpinner?.adapter = mSpinnerAdapter
            mSpinner?.onItemSelectedListener = this

            mImgHero = mRootView?.findViewById(R.id.img_hero)
            mImgCover = mRootView?.findViewById(R.id.img_cover)
            mTxtBody = mRootView?.findViewById(R.id.text_body)
            mPledgeCard = mRootView?.findViewById(R.id.pledge_card)
            mDivider = mRootView?.findViewById(R.id.divider)
            mSpinnerHint = mRootView?.findViewById(R.id.spinner_hint)

            mBtnFundraise = mRootView?.findViewById(R.id.btn_fundraise)
            mBtnReturn = mRootView?.findViewById(R.id.btn_return)
            mBtnManage = mRootView?.findViewById(R.id.btn_manage)
            mBtnManagePages = mRootView?.findViewById(R.id.btn_manage_pages)

            // With no campaigns, showMessage hides the picker. A TEAM profile gets the "already
            // supports all causes" text and a manage-pages button. Anything else gets the "team
            // not supporting any causes" text and a return button.
            if ((mFundraisingCampaigns?.size ?: 0) == 0) {
                val msg: String?
                if (mFundraiseType == FundraiseProfileType.TEAM) {
                    msg = getString(R.string.text_already_support_all_causes)
                    showMessage(msg)

                    mBtnReturn?.visibility = View.GONE

                    mBtnManage?.visibility = View.GONE
                    mBtnManagePages?.visibility = View.VISIBLE  // allow to manage pages
                } else {
                    msg = getString(R.string.text_is_not_supporting_any_causes, mTeam?.name)
                    showMessage(msg)

                    mBtnManage?.visibility = View.GONE
                    mBtnManagePages?.visibility = View.GONE
                    mBtnReturn?.visibility = View.VISIBLE
                }
            } else {
                // With campaigns to pick from, the message body and all three secondary buttons
                // stay hidden until checkExistingProfiles finds an existing team page.
                mTxtBody?.visibility = View.GONE
                mBtnReturn?.visibility = View.GONE
                mBtnManage?.visibility = View.GONE
                mBtnManagePages?.visibility = View.GONE
            }

            mBtnFundraise?.setOnClickAction { onFundraise() }
            mBtnReturn?.setOnClickAction { popBackStack() }
            mBtnManage?.setOnClickAction { onManage() }
            mBtnManagePages?.setOnClickAction { getTeamsForSupporter() }

            (mRootView?.findViewById<TextView>(R.id.text_step_2))?.run {
                textSize = 16F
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
     * Returns early when isFinishing is set, otherwise posts the visibility change through
     * postAction.
     */
    override fun showProgress(show: Boolean) {
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility =
                    if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * The spinner's first selection also arrives here, so this is where the hero image, title and
     * summary for a cause are filled in.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mSpinnerAdapter?.setSelection(position)
        updateHeroImage(position)
    }

    /**
     * A TEAM fundraiser searching as ORGANISER goes straight to page creation for that team. Every
     * other case first looks up the supporter's existing profiles for the chosen campaign.
     */
    private fun onFundraise() {
        mFundraisingCampaigns ?: return

        val selectedPos = mSpinner?.selectedItemPosition
        val selectedCampaign = mFundraisingCampaigns!![selectedPos as Int]
        // This writes the fundraise type into the campaign object held in the shared list, so the
        // page screens receive it on the campaign itself.
        selectedCampaign.fundraiseType = mFundraiseType

        if (mFundraiseType == FundraiseProfileType.TEAM
                && mSearchTeamType == SearchTeamType.ORGANISER) {
            // belongs to a team as organiser
            val fragment = FundraisingCreatePageFragment.newInstance(selectedCampaign,
                    mTeam?.id, FundraiseProfileType.TEAM)
            replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        } else {
            checkExistingProfiles(selectedCampaign)
        }
    }

    /**
     * btn_manage is made visible only right after checkExistingProfiles assigns mProfileToManage,
     * so that profile is set whenever this runs. The profile screen is targeted back at this
     * fragment with REQ_PROFILE_OVERVIEW, and then the back stack is cleared.
     */
    private fun onManage() {
        val fragment = MyFundraisingDetailFragment.newInstance(mProfileToManage)
        fragment.setTargetFragment(this@FundraisingCauseFragment,
                Requests.REQ_PROFILE_OVERVIEW)
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        clearStack()
    }

    /**
     * Pages are sorted into three outcomes, and an existing page for the current team takes
     * priority over the others. With no current team, pages without a team are collected for
     * linking and pages that have a team are ignored. Example: mTeam has id 7, and the pages are
     * one with teamId 3 and a team, and one with no team. The first page matches neither branch,
     * and the second goes into teamPages, so the link screen opens for team 7.
     */
    private fun checkExistingProfiles(campaign: FundraisingCampaign) {
        getFundraisingProfilesForSupporter(campaign.code, null, object : RunnableAdapter() {
            override fun run() {
                var hasExistingPage = false

                val individualPages = ArrayList<FundraisingProfile>()
                val teamPages = ArrayList<FundraisingProfile>()

                // No result means the lookup failed: nothing is decided, so no page is made.
                val pages = result as? MutableList<FundraisingProfile> ?: return
                pages?.forEach {
                    when {
                        // While mTeam is set, individualPages stays empty. A page for another team
                        // that has a team object falls through both tests and is skipped.
                        mTeam != null -> if (it.teamId == mTeam?.id) {
                            // team has existing page
                            val msg = getString(R.string.text_already_have_existing_page)
                            showMessage(msg)

                            hasExistingPage = true
                            mProfileToManage = it

                            mBtnReturn?.visibility = View.GONE
                            mBtnManagePages?.visibility = View.GONE
                            mBtnManage?.visibility = View.VISIBLE
                        } else if (it.team == null) {
                            teamPages.add(it)
                        }

                        it.team == null -> individualPages.add(it)
                    }
                }

                if (!hasExistingPage) {
                    // With nothing to link, a new page is created as INDIVIDUAL even when a team
                    // id is passed along.
                    if (individualPages.isEmpty() && teamPages.isEmpty()) {
                        // does not have any pages
                        val fragment = FundraisingCreatePageFragment.newInstance(campaign,
                                mTeam?.id, FundraiseProfileType.INDIVIDUAL)
                        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                    } else if (teamPages.isNotEmpty()) {
                        // pages without a team, to be linked to the current team
                        val fragment = FundraisingLinkPageFragment.newInstance(campaign,
                                mTeam, teamPages)
                        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                    } else if (individualPages.isNotEmpty()) {
                        // has individual page
                        val fragment = FundraisingLinkPageFragment.newInstance(campaign,
                                null, individualPages)
                        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                    }
                }
            }
        })
    }

    /**
     * Nothing happens, and the action never runs, when no supporter id is stored. The zero-second
     * timer starts the chain, so the button animation begins in doOnNext before the mapper issues
     * the request. hasTeam is passed straight through to the mapper.
     */
    private fun getFundraisingProfilesForSupporter(campaignCode: String?, hasTeam: Boolean?,
                                                   action: RunnableAdapter) {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val getProfiles = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { mBtnFundraise?.startAnimation() }
                    .flatMap(FundraisingProfilesSupporterMapper(supporterId.toInt(),
                            this, campaignCode, hasTeam, action))
                    .compose(NetworkClient.mySchedulers())

            addDisposable(getProfiles
                    .subscribeBy(
                            onNext = { action.result = it.body() },
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                mBtnFundraise?.stopAnimation()

                                // the action runs on error too, and finds no result
                                postAction(action)
                            },
                            onComplete = {
                                mBtnFundraise?.stopAnimation()
                                postAction(action)
                            }
                    ))
        }
    }

    /**
     * Fetches the supporter's teams, asking for their profiles to be included. The first response
     * replaces this screen with team management and clears the back stack. An error shows the
     * parsed message and leaves the user here.
     */
    private fun getTeamsForSupporter() {
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val getTeams = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { mBtnManagePages?.startAnimation() }
                    .flatMap(FundraisingTeamsSupporterMapper(supporterId.toInt(), arrayOf("profiles")))
                    .compose(NetworkClient.mySchedulers())

            addDisposable(getTeams
                    .subscribeBy(
                            onNext = {
                                val fragment = TeamsManagementFragment.newInstance(it.body())
                                replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                                clearStack()
                            },
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                mBtnManagePages?.stopAnimation()
                            },
                            onComplete = {
                                mBtnManagePages?.stopAnimation()
                            }
                    ))
        }
    }

    /**
     * Reads the campaign at the spinner position and fills the hero image, title, full summary and
     * read-more option from it. The image and its cover are hidden together when the campaign has
     * no hero image URL.
     */
    private fun updateHeroImage(position: Int) {
        val causeDetails = mFundraisingCampaigns?.get(position)
        val link = causeDetails?.readMoreUrl
        val imgUrl = causeDetails?.heroImageUrl
        if (TextUtils.isEmpty(imgUrl)) {
            mImgHero?.visibility = View.GONE
            mImgCover?.visibility = View.GONE
        } else {
            mImgHero?.visibility = View.VISIBLE
            mImgCover?.visibility = View.VISIBLE

            var imageLink = imgUrl
            if (imageLink?.contains("http") == false) {
                // prefix the scheme when the url has none
                imageLink = "https://$imageLink"
            }

            Picasso.with(activity)
                    .load(imageLink)
                    .into(mImgHero)
        }

        mRootView?.findViewById<TextView>(R.id.txt_title)?.text = causeDetails?.name
        val txtDescription = mRootView?.findViewById<TextView>(R.id.txt_description)
        // Clearing ellipsize and lifting maxLines shows the whole summary instead of a truncated
        // one.
        txtDescription?.ellipsize = null
        txtDescription?.maxLines = Int.MAX_VALUE
        txtDescription?.text = causeDetails?.summary

        val txtOption = mRootView?.findViewById<TextView>(R.id.txt_option)
        // The read-more link opens from a tap anywhere on the root view, not just on txtOption. A
        // cause without one clears the tap that an earlier cause's link left on the root view.
        if (!TextUtils.isEmpty(link)) {
            txtOption?.visibility = View.VISIBLE
            txtOption?.setText(R.string.text_read_more)
            mRootView?.setOnClickAction {
                Utils.openExternalBrowser(activity!!, link)
            }
        } else {
            txtOption?.visibility = View.GONE
            mRootView?.setOnClickListener(null)
        }
    }

    /**
     * Collapses the page to a single HTML message by hiding the picker, hero image, pledge card,
     * hint and divider. From Android N the two-argument fromHtml with compact mode is used, and
     * older versions use the deprecated single-argument form.
     */
    private fun showMessage(msg: String) {
        mBtnFundraise?.visibility = View.GONE
        mPledgeCard?.visibility = View.GONE
        mSpinner?.visibility = View.GONE
        mImgHero?.visibility = View.GONE
        mImgCover?.visibility = View.GONE
        mSpinnerHint?.visibility = View.GONE
        mDivider?.visibility = View.GONE
        mTxtBody?.visibility = View.VISIBLE

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            mTxtBody?.text = Html.fromHtml(msg)
        } else {
            mTxtBody?.text = Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT)
        }
    }

    /**
     * Losing the selection changes nothing, so the last cause stays displayed.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) { }
}
