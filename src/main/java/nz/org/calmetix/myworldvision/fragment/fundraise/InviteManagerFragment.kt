/*
 * Lets the user invite a manager to a fundraising team, either by picking a team member found
 * through a name search or by typing an email address. Text typed into the field drives
 * everything: in name mode, three or more characters start a team-membership query, and the result
 * is posted back through a RunnableAdapter that updates the label, divider and list. A toggle
 * swaps the field between name and email modes and shows or removes the confirm button. Picking a
 * member or confirming an email sends one invitation and leaves the screen on success. The team
 * arrives in the arguments set by newInstance, and no search or invitation is sent without its id.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.InviteManagersAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.ManagerInvitation
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils
import retrofit2.HttpException
import retrofit2.Response
import java.util.concurrent.TimeUnit

/**
 * Serves as its own text watcher for the input field and its own click listener for the result
 * list, so typing and list taps both come back into this class.
 */
class InviteManagerFragment : BaseFragment(), TextWatcher, BaseListAdapter.OnItemClickedListener {
    private var mTxtInputLayout: TextInputLayout? = null

    private var mTxtInput: AutoCompleteTextView? = null

    private var mRecyclerView: RecyclerView? = null

    private var mImgChange: ImageView? = null

    private var mTextChange: TextView? = null

    private var mQuestionLabel: TextView? = null

    private var mDivider: View? = null

    private var mFundraisingTeam: FundraisingTeam? = null

    private var mAdapter: InviteManagersAdapter? = null

    /**
     * True while searching by name and false while entering an email address. Only
     * changeInviteMethod flips it.
     */
    private var mInviteByName: Boolean = true

    /**
     * Holds the latest field text, so the search callback and a mode switch can check its length
     * after the request was made.
     */
    private var mSearchString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // The safe cast leaves the team null if the argument is missing or of another type.
        // Searches and invitations then do nothing, because both check the team id first.
        mFundraisingTeam = bundle?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingTeam
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are looked up and listeners attached only on the first inflation. A later call,
        // such as when the fragment returns from the back stack, reuses the same root and does not
        // attach listeners a second time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_invite_manager, container, false)

            mTxtInputLayout = mRootView?.findViewById(R.id.text_inputLayout)
            mTxtInput = mRootView?.findViewById(R.id.text_input)
            mTxtInput?.addTextChangedListener(this)

            mRecyclerView = mRootView?.findViewById(R.id.result_list)
            mRecyclerView?.layoutManager = LinearLayoutManager(activity)

            mQuestionLabel = mRootView?.findViewById(R.id.txt_label)

            mDivider = mRootView?.findViewById(R.id.footer_divider)

            mImgChange = mRootView?.findViewById(R.id.img_change)

            mTextChange = mRootView?.findViewById(R.id.text_change)
            mTextChange?.setOnClickAction { changeInviteMethod() }

            mAdapter = InviteManagersAdapter(activity!!)
            mAdapter?.setOnItemClickedListener(this)
            mRecyclerView?.adapter = mAdapter
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.title_invite_manager))
        // The close icon is shown at first. Pressing it puts the back icon back in place before
        // the fragment is popped.
        setDisplayHomeAsUpEnabled(true, View.OnClickListener {
            setHomeAsUpIndicator(R.drawable.ic_back)
            popBackStack()
        })
        setHomeAsUpIndicator(R.drawable.ic_close)
    }

    override fun onPause() {
        super.onPause()
        Utils.hideKeyboard(mTxtInput)
    }

    override fun showProgress(show: Boolean) {
        // Skips the update once the host is finishing and hands the visibility change to
        // postAction.
        if (isFinishing) {
            return
        }
        postAction { mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if(show) View.VISIBLE else View.GONE }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mSearchString = s.toString()
        // For example, "Jo" hides the label and divider, and "Joh" starts a query. Each further
        // character starts another query. In email mode, typing changes nothing here.
        if (mSearchString.length >= 3 && mInviteByName) {
            searchMember()
        } else if (mSearchString.length < 3 && mInviteByName) {
            mQuestionLabel?.visibility = View.GONE
            mDivider?.visibility = View.GONE
        }
    }

    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        // Data that is not a TeamMember becomes null, which onSendInvite handles as an email
        // invitation using the field text.
        onSendInvite(data as? TeamMember)
    }

    private fun searchMember() {
        val id = mFundraisingTeam?.id
        if (id != null) {
            // Asks for up to 100 memberships whose name matches the current text.
            getTeamMemberships(id, mSearchString, 100, object : RunnableAdapter() {
                override fun run() {
                    mQuestionLabel?.visibility = View.VISIBLE
                    mDivider?.visibility = View.VISIBLE
                    if (result as? List<TeamMember> != null && (result as List<TeamMember>).isNotEmpty()) {
                        mQuestionLabel?.setText(R.string.text_looking_for)
                        mRecyclerView?.visibility = View.VISIBLE
                    } else {
                        mQuestionLabel?.setText(R.string.text_no_results)
                        mRecyclerView?.visibility = View.GONE
                    }
                    // Checks again because the text or the mode may have changed while the request
                    // was running. For example, if the user deletes back to two characters before
                    // the reply arrives, the label and divider are hidden again.
                    if (mSearchString.length < 3 && mInviteByName) {
                        mQuestionLabel?.visibility = View.GONE
                        mDivider?.visibility = View.GONE
                    } else if (!mInviteByName) {
                        mDivider?.visibility = View.GONE
                        mRecyclerView?.visibility = View.GONE
                    }
                    // The safe cast hands the adapter null when the result is not a list.
                    mAdapter?.setData(result as? List<TeamMember>)
                }
            })
        }
    }

    /**
     * onNext only stores the response body on the action. The action is posted once, either on
     * completion or after the error is shown, so the UI update in the callback runs in both cases.
     */
    private fun getTeamMemberships(teamId: String, name: String, take: Int, action: RunnableAdapter) {
        addDisposable(NetworkClient.apiService.getTeamMemberships(teamId, name, take)
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    postAction(action)
                }, onNext = {
                    action.result = it.body()
                }, onComplete = {
                    postAction(action)
                }))
    }

    /**
     * A member turns the invitation into one by supporter id. With no member, the raw field text
     * is sent as the email address, and this method does no validation.
     */
    private fun onSendInvite(member: TeamMember?) {
        val managerInvitation = ManagerInvitation()
        if (member != null) {
            managerInvitation.supporterId = member.id
        } else {
            managerInvitation.emailAddress = mTxtInput?.text?.toString()
        }
        val teamId = mFundraisingTeam?.id
        if (teamId != null) {
            // The zero-second timer starts the chain, so showProgress(true) runs only once
            // subscribed. A successful response reaches onNext and pops the screen. onComplete or
            // onError hides the progress again.
            addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }.flatMap { NetworkClient.apiService.postInviteManager(teamId, managerInvitation) }
                    // Unsuccessful responses are turned into errors
                    .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error<Response<Void>>(HttpException(it)) }
                    .compose(NetworkClient.mySchedulers())
                    .subscribeBy(onError = {
                        showError(ErrorResponse.parseError(it))
                        showProgress(false)
                    }, onComplete = {
                        showProgress(false)
                    }, onNext = {
                        popBackStack()
                    }))

        }
    }

    private fun changeInviteMethod() {
        mInviteByName = !mInviteByName
        if (mInviteByName) {
            mTxtInput?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_grey, 0)
            mTxtInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
            mTxtInputLayout?.hint = resources.getString(R.string.text_name)
            mImgChange?.setImageResource(R.drawable.ic_email_0)
            mTextChange?.setText(R.string.text_invite_by_email)
            // Name mode has no confirm button, because invitations there are sent by tapping a
            // search result.
            setNavigationRightItem(0, null)
            mQuestionLabel?.visibility = View.GONE
            // Runs the search again right away, so text entered in email mode gives results
            // without further typing.
            if (mSearchString.length >= 3) {
                searchMember()
            }
        } else {
            mTxtInput?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mTxtInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            mTxtInputLayout?.hint = resources.getString(R.string.text_email)
            mRecyclerView?.visibility = View.GONE
            mDivider?.visibility = View.GONE
            mImgChange?.setImageResource(R.drawable.ic_user_0)
            mTextChange?.text = resources.getString(R.string.text_invite_from_team, mFundraisingTeam?.name)
            mQuestionLabel?.visibility = View.VISIBLE
            mQuestionLabel?.setText(R.string.text_promote_someone)
            // The confirm button passes no member, so the field text is sent as an email
            // invitation.
            setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { onSendInvite(null) })
        }
    }

    /**
     * Required by TextWatcher but not used. All handling happens in onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    companion object {
        /**
         * Stores the team under KEY_DATA, where onCreate reads it back. A null team is stored too,
         * which leaves the screen unable to search or send.
         */
        fun newInstance(fundraisingTeam: FundraisingTeam?): BaseFragment {
            val fragment = InviteManagerFragment()
            val bundle = Bundle()
            bundle.putSerializable(Const.Keys.KEY_DATA, fundraisingTeam)
            fragment.arguments = bundle
            return fragment
        }
    }
}
