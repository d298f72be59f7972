/*
 * Shows a team settings screen with two rows, team details and managers, for the FundraisingTeam
 * that newInstance puts in the arguments and onCreate reads back. Tapping a row starts that row's
 * loading indicator and fires a network request. onNext stores the response body in a
 * RunnableAdapter's result, and the adapter is posted on completion or error. When it runs, it
 * opens the matching child screen with that result and stops the indicator. Child screens report
 * back through onActivityResult under REQ_TEAM_SETTING.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.app.Activity
import android.content.Intent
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
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.RunnableAdapter

class TeamSettingsFragment : BaseFragment() {
    /**
     * Stays null when the arguments hold no FundraisingTeam, and then getTeamManagers sends no
     * request.
     */
    private var mFundraisingTeam: FundraisingTeam? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast yields null instead of throwing when the stored value is missing or of
        // another type.
        mFundraisingTeam = arguments?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingTeam
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is inflated and its rows wired only once, then reused whenever the view is
        // recreated.
        if (mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_team_settings, container, false)
            setupProfileItem(mRootView?.findViewById(R.id.team_details), R.drawable.ic_teams_0, R.string.text_team_details, {onTeamDetails(it)})
            setupProfileItem(mRootView?.findViewById(R.id.managers), R.drawable.ic_managers_0, R.string.text_managers, {onManagers(it)})
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.title_team_settings))
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once isFinishing is true; otherwise the page indicator change is posted
        // through postAction.
        if (isFinishing) return
        postAction { mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            Const.Requests.REQ_TEAM_SETTING -> {
                // Restores the back arrow as the up indicator after returning from a child screen.
                setHomeAsUpIndicator(R.drawable.ic_back)
                val team = data?.getSerializableExtra(Const.Keys.KEY_DATA) as? FundraisingTeam
                // Only the name is copied from the returned team; if no team comes back, the name
                // becomes null.
                mFundraisingTeam?.name = team?.name
                // Notifies whichever fragment targeted this one with RESULT_OK and no data,
                // whatever resultCode was received.
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows the icon, sets the label and hands setOnClickAction a lambda that starts this row's
     * indicator, together with onClick.
     */
    private fun setupProfileItem(item: View?, icon: Int, label: Int, onClick: (View) -> Unit) {
        item?.findViewById<ImageView>(R.id.img_icon)?.setImageResource(icon)
        item?.findViewById<ImageView>(R.id.img_icon)?.visibility = View.VISIBLE
        item?.findViewById<TextView>(R.id.txt_label)?.setText(label)
        item?.setOnClickAction({setLoadingAnimation(item, true)}, onClick)
    }

    /**
     * true swaps the arrow for the indicator and disables the row until the matching false call
     * re-enables it; the changes are posted through postAction.
     */
    @Synchronized private fun setLoadingAnimation(item: View?, rotate: Boolean) {
        postAction {
            when (rotate) {
                true -> {
                    item?.findViewById<View>(R.id.img_arrow)?.visibility = View.GONE
                    item?.findViewById<View>(R.id.indicator)?.visibility = View.VISIBLE
                }
                false -> {
                    item?.findViewById<View>(R.id.img_arrow)?.visibility = View.VISIBLE
                    item?.findViewById<View>(R.id.indicator)?.visibility = View.GONE
                }
            }
            item?.isEnabled = !rotate
        }
    }

    private fun onTeamDetails(view: View) {
        getTeamTypes(object : RunnableAdapter(){
            override fun run() {
                // result holds the team types set in onNext, or whatever the adapter held if the
                // request failed.
                onViewDetails(Const.Views.VIEW_TEAM_CREATE, result)
                setLoadingAnimation(view, false)
            }
        })
    }

    private fun onManagers(view: View) {
        getTeamManagers(object : RunnableAdapter(){
            override fun run() {
                // result holds the team members from the response body when the request succeeded.
                onViewDetails(Const.Views.VIEW_TEAM_MANAGERS, result)
                setLoadingAnimation(view, false)
            }
        })
    }

    /* Network methods */
    private fun getTeamTypes(action: RunnableAdapter?) {
        // Errors are parsed into an ErrorResponse and shown, and the adapter is posted anyway, so
        // the row's indicator still stops.
        val observable = NetworkClient.apiService.getTeamTypes().compose(NetworkClient.mySchedulers())
        // Registered through addDisposable so the subscription is kept with the fragment's other
        // disposables.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    postAction(action)
                },
                onComplete = { postAction(action) },
                onNext = { action?.result = it.body() }
        ))
    }

    private fun getTeamManagers(action: RunnableAdapter?) {
        // With no team id, no request is made and the action is never posted.
        mFundraisingTeam?.id?.let {
            val observable = NetworkClient.apiService.getTeamManagers(it).compose(NetworkClient.mySchedulers())
            addDisposable(observable.subscribeBy(
                    onError = {
                        showError(ErrorResponse.parseError(it))
                        postAction(action)
                    },
                    onComplete = { postAction(action) },
                    onNext = { action?.result = it.body() }
            ))
        }
    }

    /*  Routing Methods*/
    private fun onViewDetails(view: String, data: Any? = null) {
        val fragment : Fragment
        when (view){
            Const.Views.VIEW_TEAM_CREATE -> {
                // The cast is unchecked; a null data passes null through to the new screen.
                fragment = FundraisingCreateTeamFragment.newInstance(mFundraisingTeam, data as List<TeamTypes>?)
                // Both child screens target this fragment with REQ_TEAM_SETTING, so their results
                // reach onActivityResult here.
                fragment.setTargetFragment(this, Const.Requests.REQ_TEAM_SETTING)
            }
            Const.Views.VIEW_TEAM_MANAGERS -> {
                fragment = TeamManagersFragment.newInstance(mFundraisingTeam, data as List<TeamMember>?)
                fragment.setTargetFragment(this, Const.Requests.REQ_TEAM_SETTING)
            }
            else -> return
        }
        // Swaps in the chosen screen with an empty tag and a fade transition; unknown view keys
        // return before this line.
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }

    companion object {
        /**
         * A null team is stored as-is, leaving mFundraisingTeam null after onCreate.
         */
        fun newInstance(fundraisingTeam: FundraisingTeam?): BaseFragment {
            val bundle = Bundle()
            bundle.putSerializable(Const.Keys.KEY_DATA, fundraisingTeam)
            val teamSettingsFragment = TeamSettingsFragment()
            teamSettingsFragment.arguments = bundle
            return teamSettingsFragment
        }
    }
}
