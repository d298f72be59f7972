/*
 * Shows a team's managers as a list and lets the current supporter change roles or remove
 * managers. newInstance packs the team and manager list into the arguments, onCreate reads them
 * into fields and an adapter, and onCreateView builds the list around that adapter once. A row tap
 * opens an action dialog whose entries depend on whether the current supporter owns the team and
 * whether the row is their own. A confirmed action goes to patchManagerRole or removeManager,
 * which send the change, fetch the managers again, put the new list in mManagers and the adapter,
 * and then run a success callback. The progress indicator is shown while a request runs.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.TeamMembersAdapter
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.MemberRole
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils
import retrofit2.HttpException

/**
 * The adapter created in onCreate is given this fragment as its click listener, so row taps arrive
 * in onItemClicked.
 */
class TeamManagersFragment : BaseFragment(), BaseListAdapter.OnItemClickedListener {

    companion object {
        /**
         * newInstance constructor for creating fragment with arguments
         */
        fun newInstance(team: FundraisingTeam?, managers: List<TeamMember>?): BaseFragment {
            val args = Bundle()
            args.putSerializable(Const.Keys.KEY_TEAM, team)
            // The list is copied into an ArrayList so it can be stored with putSerializable; a
            // null list stays null.
            args.putSerializable(Const.Keys.KEY_DATA, managers?.let { ArrayList(it) })
            val fragment = TeamManagersFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var mTeamMembersAdapter: TeamMembersAdapter? = null
    private var mTeam: FundraisingTeam? = null
    /**
     * The list on screen, replaced after each successful request; onItemClicked also reads it to
     * find the current supporter's own role.
     */
    private var mManagers: List<TeamMember>? = null

    //--------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Safe casts leave the fields null when an argument is missing or has another type.
        mTeam = arguments?.getSerializable(Const.Keys.KEY_TEAM) as? FundraisingTeam
        mManagers = arguments?.getSerializable(Const.Keys.KEY_DATA) as? List<TeamMember>

        // activity!! throws if the fragment is not attached when it is created.
        mTeamMembersAdapter = TeamMembersAdapter(activity!!, true).apply {
            setOnItemClickedListener(this@TeamManagersFragment)
            setData(mManagers)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView, so the list setup runs only the first time a
        // view is needed.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_list, container, false)
            val recyclerView = mRootView?.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView?.layoutManager = LinearLayoutManager(activity)
            recyclerView?.adapter = mTeamMembersAdapter

            // 32dp horizontal padding, rounded to whole pixels
            val padding = (32 * resources.displayMetrics.density + 0.5f).toInt()
            // For example, at density 1.5 the padding is 32 * 1.5 + 0.5 = 48.5, which truncates to
            // 48 px on the left and right.
            recyclerView?.setPadding(padding, 0, padding, 0)
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_managers))
        setNavigationRightItem(R.drawable.ic_add_0, View.OnClickListener {
            // The add button opens the invite screen for the same team.
            val fragment = InviteManagerFragment.newInstance(mTeam)
            replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
        })
    }

    override fun showProgress(show: Boolean) {
        // Nothing is changed once the fragment is finishing, and the visibility change goes
        // through postAction instead of running directly.
        if (isFinishing) return

        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // If the data is not a TeamMember, item is null, the owner check below fails, and the
        // dialog is still built with "null" names.
        val item = data as? TeamMember
        // The owner's row has no actions.
        if (item?.role == MemberRole.Owner.toString()) return

        // The current supporter's role comes from mManagers. If their id is not in the list,
        // isMeTeamOwner is false and they get no transfer option.
        val userId = PrefUtils.getSupporterId()
        val manager = mManagers?.firstOrNull { it.id == userId }
        val isMeTeamOwner = manager?.role == MemberRole.Owner.toString()
        val isMe = item?.id == userId
        val items = ArrayList<UIActionDialog.Item>()

        // Only an owner gets the ownership transfer entry, and it is the first entry in the
        // dialog.
        if (isMeTeamOwner) {
            items.add(UIActionDialog.Item(getString(R.string.text_make_organiser)) { _, _ ->
                val message = getString(R.string.message_transfer_ownership_alert)
                Utils.buildAlertDialog(activity!!, null, message)
                        .setNegativeButton(R.string.button_cancel) { _, _ -> }
                        .setPositiveButton(R.string.button_ok) { _, _ ->
                            patchManagerRole(item, MemberRole.Owner.toString()) {
                                Utils.buildAlertDialog(
                                        activity!!,
                                        null,
                                        getString(R.string.message_success_transfer_ownership, item?.supporter?.firstName, item?.supporter?.lastName))
                                        .setPositiveButton(R.string.button_ok, null)
                                        .show()
                            }
                        }
                        .show()
            })
        }

        // On their own row the supporter is offered "leave"; on any other row they are offered
        // removal of that manager. Both paths call removeManager.
        if (isMe) {
            items.add(UIActionDialog.Item(getString(R.string.text_remove_from_team)) { _, _ ->
                val title = getString(R.string.text_remove_from_team_title)
                // The warning names the member and the team. A missing supporter or team shows as
                // "null" in the text.
                val message = getString(R.string.text_remove_from_team_warning, "${item?.supporter?.firstName} ${item?.supporter?.lastName}", mTeam?.name)
                Utils.buildAlertDialog(activity!!, title, message)
                        .setNegativeButton(R.string.button_cancel) { _, _ -> }
                        .setPositiveButton(R.string.button_leave) { _, _ ->
                            removeManager(item) {
                                Utils.buildAlertDialog(activity!!, null, getString(R.string.message_success_remove_manager_role, item?.supporter?.firstName))
                                        .setPositiveButton(R.string.button_ok, null)
                                        .show()
                            }
                        }
                        .show()
            })
        } else {
            items.add(UIActionDialog.Item(getString(R.string.text_remove_manager)) { _, _ ->
                val message = getString(R.string.message_remove_manager_role_alert, "${item?.supporter?.firstName}")
                Utils.buildAlertDialog(activity!!, null, message)
                        .setNegativeButton(R.string.button_cancel) { _, _ -> }
                        .setPositiveButton(R.string.button_ok) { _, _ ->
                            removeManager(item) {
                                Utils.buildAlertDialog(activity!!, null, getString(R.string.message_success_remove_manager_role, item?.supporter?.firstName))
                                        .setPositiveButton(R.string.button_ok, null)
                                        .show()
                            }
                        }
                        .show()
            })
        }

        // The dialog is titled with the tapped member's full name.
        val title = "${item?.supporter?.firstName} ${item?.supporter?.lastName}"
        UIActionDialog.Builder(activity!!)
                .setTitle(title)
                .setItems(items)
                .build()?.apply {
                    // The error colour is applied when the dialog is shown. Which button indices
                    // get it depends on whether the owner-only entry was added.
                    setOnShowListener { _ ->
                        if (isMeTeamOwner) {
                            setButtonTextColor(2, ContextCompat.getColor(this@TeamManagersFragment.activity!!, R.color.colorError))
                        } else setButtonTextColor(0, ContextCompat.getColor(this@TeamManagersFragment.activity!!, R.color.colorError))
                        setButtonTextColor(1, ContextCompat.getColor(this@TeamManagersFragment.activity!!, R.color.colorError))
                    }
                }?.show(activity?.supportFragmentManager, "")
    }

    //--------------------------------------------------------------
    // Network
    //--------------------------------------------------------------

    private fun patchManagerRole(manager: TeamMember?, newRole: String, action: (() -> Unit)? = null) {
        // The request uses the team id and the member's supporter id, not the TeamMember id that
        // onItemClicked compares with the stored supporter id.
        Utils.safeLet(mTeam?.id, manager?.supporter?.id) { teamId, supporterId ->
            val disposable = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }
                    .flatMap { NetworkClient.apiService.patchManagerRole(teamId, supporterId, PatchData.makeUpdateMembershipRoleMethod(newRole)) }
                    .flatMap { if (it.isSuccessful) NetworkClient.apiService.getTeamManagers(teamId) else Observable.error(HttpException(it)) }
                    .compose(NetworkClient.mySchedulers())
                    .subscribeBy(
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                showProgress(false)
                            },
                            onNext = {
                                mManagers = it.body()
                                mTeamMembersAdapter?.setData(mManagers)
                            },
                            onComplete = {
                                showProgress(false)
                                postAction(action)
                            })
            // The subscription is registered through addDisposable along with the fragment's other
            // subscriptions.
            addDisposable(disposable)
        }
    }

    /**
     * This uses the same pipeline as patchManagerRole with the removal call in place of the role
     * patch. The manager list is fetched again only when the removal response is successful.
     */
    private fun removeManager(manager: TeamMember?, action: (() -> Unit)? = null) {
        // Team id and supporter id are passed together to safeLet, as in patchManagerRole.
        Utils.safeLet(mTeam?.id, manager?.supporter?.id) { teamId, supporterId ->
            val disposable = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }
                    .flatMap { NetworkClient.apiService.removeManager(teamId, supporterId) }
                    .flatMap { if (it.isSuccessful) NetworkClient.apiService.getTeamManagers(teamId) else Observable.error(HttpException(it)) }
                    .compose(NetworkClient.mySchedulers())
                    .subscribeBy(
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                showProgress(false)
                            },
                            onNext = {
                                mManagers = it.body()
                                mTeamMembersAdapter?.setData(mManagers)
                            },
                            onComplete = {
                                showProgress(false)
                                postAction(action)
                            })
            // This subscription is also added through addDisposable.
            addDisposable(disposable)
        }
    }
}
