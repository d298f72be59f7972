/*
 * Builds a fundraising menu of three rows, each showing a spinner when tapped and then opening a
 * detail screen. Two rows first fetch data for the stored supporter id. For those rows, the
 * subscription saves the response body in a RunnableAdapter. On completion or error it posts that
 * adapter, whose run opens the screen through onViewDetails with the saved result and restores the
 * row's arrow. The third row opens its screen directly. The inflated root is cached in mRootView,
 * so the rows are bound only once.
 */
package nz.org.calmetix.myworldvision.fragment.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.MyFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.StartFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.TeamsManagementFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter

class FundraiseFragment : BaseFragment() {

    /**
     * The layout is inflated and the click actions bound only while mRootView is null. Later calls
     * return the same cached view, so the rows are not set up a second time.
     */
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise, container, false)

            setupListItem(mRootView?.findViewById(R.id.my_fundraising), R.drawable.ic_myfund_0, R.string.text_my_fundraising, ::onMyFundraising)
            setupListItem(mRootView?.findViewById(R.id.manage_teams), R.drawable.ic_teams_0, R.string.text_team_organise, ::onManageTeam)
            setupListItem(mRootView?.findViewById(R.id.start_fundraising), R.drawable.ic_startfund_0, R.string.text_start_fundraising, ::onStartFundraising)
        }
        return mRootView
    }

    /**
     * Runs every time the view is created, even when the cached root is reused, so the title and
     * the hidden up button are reapplied each time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(false)
        setTitle(getString(R.string.title_fundraising))
    }

    /**
     * The request posts this adapter after it completes or fails. run then opens the profile
     * screen with whatever body was saved, or with null after an error. It does nothing once the
     * fragment is finishing, and in that case the spinner is not reset.
     */
    private fun onMyFundraising(view: View) {
        getFundraisingProfilesForSupporter(view, object : RunnableAdapter() {
            override fun run() {
                if (this@FundraiseFragment.isFinishing) return
                onViewDetails(Const.Views.VIEW_MYFUNDRAISING, this.result)
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onManageTeam(view: View) {
        getTeamsForSupporter(view, object : RunnableAdapter() {
            override fun run() {
                if (this@FundraiseFragment.isFinishing) return
                onViewDetails(Const.Views.VIEW_TEAM_MANAGEMENT, this.result)
                setLoadingAnimation(view, false)
            }
        })
    }

    /**
     * No data is needed here, so the spinner that the tap turned on is cleared straight after the
     * screen is replaced.
     */
    private fun onStartFundraising(view: View) {
        if (isFinishing) return
        onViewDetails(Const.Views.VIEW_START_FUNDRAISING)
        setLoadingAnimation(view, false)
    }

    /**
     * The request is made only when PrefUtils returns a supporter id. It asks for individual
     * profiles for that id.
     */
    private fun getFundraisingProfilesForSupporter(view: View, action: RunnableAdapter) {
        PrefUtils.getSupporterId()?.run {
            val observable = NetworkClient.apiService.getFundraisingProfilesForSupporter(this.toInt(), false, Const.FundraiseProfileType.INDIVIDUAL, null, null)
                    .compose(NetworkClient.mySchedulers())

            // Each emitted body overwrites action.result, so the last one wins. An error shows the
            // parsed message and still posts the action, so the screen opens and the row recovers
            // either way.
            addDisposable(observable.subscribeBy(
                    onNext = {
                        action?.result = it.body()
                    },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        postAction(action)
                    },
                    onComplete = { postAction(action) }
            ))
        }
    }

    /**
     * Works like the profile request, but fetches the supporter's teams instead.
     */
    private fun getTeamsForSupporter(view: View, action: RunnableAdapter) {
        PrefUtils.getSupporterId()?.run {
            val observable = NetworkClient.apiService.getTeamsForSupporter(this.toInt(), arrayOf("profiles"))
                    .compose(NetworkClient.mySchedulers())

            addDisposable(observable.subscribeBy(
                    onNext = {
                        action?.result = it.body()
                    },
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        postAction(action)
                    },
                    onComplete = { postAction(action) }
            ))
        }
    }

    /**
     * If the row view is missing, every step is skipped through the null-safe calls. Otherwise the
     * icon is set and made visible, and the label is set.
     */
    private fun setupListItem(itemView: View?, drawable: Int, label: Int, action: (view: View) -> Unit) {
        val icon = itemView?.findViewById<ImageView>(R.id.img_icon)
        icon?.run {
            setImageResource(drawable)
            visibility = View.VISIBLE
        }

        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)

        // show the loading indicator before running the click action
        itemView?.setOnClickAction(action = action, doOnNext = {
            setLoadingAnimation(itemView, true)
        })
    }

    @Synchronized private fun setLoadingAnimation(itemView: View?, isLoading: Boolean) {
        postAction {
            val arrow = itemView?.findViewById<View>(R.id.img_arrow)
            val indicator = itemView?.findViewById<View>(R.id.indicator)

            if (isLoading) {
                arrow?.visibility = View.GONE
                indicator?.visibility = View.VISIBLE
            } else {
                arrow?.visibility = View.VISIBLE
                indicator?.visibility = View.GONE
            }
            // The row is disabled while its spinner shows and enabled again when the arrow
            // returns.
            itemView?.isEnabled = !isLoading
        }
    }

    /**
     * Any viewId outside the three known constants returns without replacing anything.
     */
    private fun onViewDetails(viewId: String, data: Any? = null) {
        val fragment: Fragment = when (viewId) {
            Const.Views.VIEW_MYFUNDRAISING -> {
                // Each cast expects the body of the matching request (profiles here, teams below);
                // after a failed request there is none, and the screen opens with an empty list.
                MyFundraisingFragment.newInstance(data as? List<FundraisingProfile>)
            }

            Const.Views.VIEW_TEAM_MANAGEMENT -> {
                TeamsManagementFragment.newInstance(data as? List<FundraisingTeam>)
            }

            Const.Views.VIEW_START_FUNDRAISING -> {
                StartFundraisingFragment.newInstance()
            }

            else -> return
        }
        // Replaces the current screen with an empty tag and a fade transition.
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    companion object {

        fun newInstance(): BaseFragment {
            return FundraiseFragment()
        }
    }
}
