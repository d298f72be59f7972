/*
 * Shows the sign-in and security screen with a password row and a Facebook connect row, and keeps
 * both in step with the server. onCreate reads the ConnectionStatus argument and registers a
 * Facebook login callback before any login can start. Facebook login results come back through
 * onActivityResult to mCallbackManager. A successful login sends its token to the server and
 * starts the access-token tracker. When the tracker later sees the token become null, it asks the
 * server to disconnect. The password row opens DetailsActivity for a result, and the status
 * returned from it relabels the row and decides whether Facebook may be logged out directly.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import retrofit2.HttpException

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ConnectionStatus
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FacebookToken
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.Utils

class SecurityDetailsFragment : BaseFragment() {

    /**
     * Created in onCreate; onActivityResult forwards every result to it, which is how
     * mFacebookCallback gets called.
     */
    private var mCallbackManager: CallbackManager? = null
    /**
     * Password state of the account, where null counts as no password through the ?: false checks;
     * it is replaced by whatever the password screen returns.
     */
    private var mStatus: ConnectionStatus? = null

    /**
     * On success the login token goes to the server (null if the result is null); cancel and error
     * only undo the indicator that onFacebook turned on.
     */
    private val mFacebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            connectFacebook(result?.accessToken?.token)
        }

        override fun onCancel() {
            setFacebookLoadingAnimation(false)
        }

        override fun onError(error: FacebookException) {
            setFacebookLoadingAnimation(false)
        }
    }

    /**
     * Only a change to a null token acts, for example the logOut in onFacebook, which then
     * triggers the server disconnect; a change to a non-null token is ignored.
     */
    private val mAccessTokenTracker = object : AccessTokenTracker() {
        override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
            if (null == currentAccessToken) {
                disconnectFacebook()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key or a value of another type gives null, the same as "no password";
        // newInstance leaves the key out when given null.
        mStatus = arguments?.getSerializable(Const.Keys.KEY_DATA) as? ConnectionStatus
        mCallbackManager = CallbackManager.Factory.create()
        // The callback must be registered before onFacebook starts a login, or the login result
        // reaches no handler.
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback)
    }

    override fun onDestroy() {
        // The tracker watches from its creation; once the screen is gone a Facebook logout made
        // elsewhere must not disconnect the account.
        mAccessTokenTracker.stopTracking()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept and reused, so the rows are set up only the first time the
        // view is created.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_security_details, container, false)
            // With a password the row offers "change password", otherwise "set password"; both
            // open the same screen.
            if (mStatus?.password ?: false) {
                setupProfileItem(mRootView?.findViewById(R.id.password), R.drawable.ic_pword_0, R.string.text_change_password, { onPassword() })
            } else {
                setupProfileItem(mRootView?.findViewById(R.id.password), R.drawable.ic_pword_0, R.string.text_set_password, { onPassword() })
            }
            setupFacebookItem(mRootView?.findViewById(R.id.facebook), R.drawable.ic_fb, R.string.text_facebook, { onFacebook() })
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_sign_in_and_security))
    }

    /**
     * Only password results are checked by request code; every result still goes to
     * mCallbackManager so Facebook login results are handled too.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Const.Requests.REQ_SET_PASSWORD && data != null) {
            // A result without a usable status sets mStatus to null, so the row shows "set
            // password" and onFacebook will not log out directly.
            mStatus = data.getSerializableExtra(Const.Keys.KEY_DATA) as? ConnectionStatus
            if (mStatus?.password ?: false) {
                setupProfileItem(mRootView?.findViewById(R.id.password), R.drawable.ic_pword_0, R.string.text_change_password, { onPassword() })
            } else {
                setupProfileItem(mRootView?.findViewById(R.id.password), R.drawable.ic_pword_0, R.string.text_set_password, { onPassword() })
            }
        }
        mCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Makes the icon visible and sets the label and click action; it is called again after the
     * password screen returns, to relabel the row.
     */
    private fun setupProfileItem(itemView: View?, drawable: Int, label: Int, action: (View) -> Unit) {
        itemView?.findViewById<ImageView>(R.id.img_icon)?.let {
            it.setImageResource(drawable)
            it.visibility = View.VISIBLE
        }
        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)
        itemView?.setOnClickAction(action)
    }

    private fun setupFacebookItem(itemView: View?, drawable: Int, label: Int, action: (View) -> Unit) {
        itemView?.findViewById<ImageView>(R.id.img_icon)?.let {
            it.setImageResource(drawable)
            it.visibility = View.VISIBLE
        }
        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)
        // The connect text reflects the Facebook state at setup; later changes are applied by
        // updateFacebookConnect.
        itemView?.findViewById<TextView>(R.id.txt_connect)?.setText(if (Utils.isFacebookConnected()) R.string.text_disconnect else R.string.text_connect)
        itemView?.setOnClickAction(action)
    }

    /**
     * While loading, the row is disabled so a second tap cannot start another login or logout
     * before the first finishes.
     */
    private fun setFacebookLoadingAnimation(isLoading: Boolean) {
        mRootView?.findViewById<View>(R.id.facebook)?.let {
            if (isLoading) {
                it.findViewById<View>(R.id.txt_connect)?.visibility = View.GONE
                it.findViewById<View>(R.id.indicator)?.visibility = View.VISIBLE
            } else {
                it.findViewById<View>(R.id.txt_connect)?.visibility = View.VISIBLE
                it.findViewById<View>(R.id.indicator)?.visibility = View.GONE
            }
            it.isEnabled = !isLoading
        }
    }

    /**
     * Rereads the connection state after a server call succeeds, then hides the indicator.
     */
    private fun updateFacebookConnect() {
        mRootView?.findViewById<View>(R.id.facebook)?.findViewById<TextView>(R.id.txt_connect)?.let {
            it.setText(if (Utils.isFacebookConnected()) R.string.text_disconnect else R.string.text_connect)
        }
        setFacebookLoadingAnimation(false)
    }

    /**
     * Connected with a password: log out. Connected without one: show a dialog that leads to the
     * password screen, with no indicator. Not connected: start a login with the listed read
     * permissions.
     */
    private fun onFacebook() {
        if (Utils.isFacebookConnected()) {
            if (mStatus?.password ?: false) {
                // Logging out clears the current token, which mAccessTokenTracker, if it is
                // tracking, turns into the server disconnect.
                LoginManager.getInstance().logOut()
            } else {
                // Without a password, disconnecting Facebook would leave no way to sign in
                Utils.buildAlertDialog(activity!!, R.string.message_logout_facebook_title, R.string.message_logout_facebook_alert)
                        .setPositiveButton(R.string.button_ok) { dialog, _ ->
                            onPassword()
                            dialog.dismiss()
                        }
                        .show()
                return
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("public_profile", "email", "user_birthday"))
        }
        // Shown for both login and logout. The login callbacks (cancel, error), a failed server
        // call or updateFacebookConnect after a successful one turn it off again.
        setFacebookLoadingAnimation(true)
    }

    /**
     * The token may be null if the login result had none; it is sent as it is.
     */
    private fun connectFacebook(token: String?) {
        // Non-successful HTTP responses are turned into errors
        val observable = NetworkClient.apiService
                .connectFacebook(FacebookToken(token))
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())
        // On success tracking starts, so a later logout reaches disconnectFacebook; on failure the
        // indicator is cleared and the server's error is shown.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                    setFacebookLoadingAnimation(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    mAccessTokenTracker.startTracking()
                    updateFacebookConnect()
                }
        ))
    }

    /**
     * Called only from the token tracker after the Facebook token becomes null.
     */
    private fun disconnectFacebook() {
        val observable = NetworkClient.apiService
                .disconnectFacebook()
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())
        // On success tracking stops, so later token changes are ignored until the next connect; on
        // failure the indicator is cleared and the error is shown.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                    setFacebookLoadingAnimation(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    mAccessTokenTracker.stopTracking()
                    updateFacebookConnect()
                }
        ))
    }

    /**
     * Passes the current status to the password screen so it knows whether to set or change the
     * password.
     */
    private fun onPassword() {
        val intent = Intent(activity, DetailsActivity::class.java)
        intent.putExtra(Const.Keys.KEY_VIEW_ID, Const.Views.VIEW_CHANGE_PASSWORD)
        intent.putExtra(Const.Keys.KEY_DATA, mStatus)
        // The result comes back to onActivityResult under REQ_SET_PASSWORD, carrying the updated
        // status.
        startActivityForResult(intent, Const.Requests.REQ_SET_PASSWORD)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    companion object {

        /**
         * With a null status the bundle stays empty, so the fragment treats the account as having
         * no password.
         */
        fun newInstance(status: ConnectionStatus?): BaseFragment {
            val bundle = Bundle()
            if (status != null) {
                bundle.putSerializable(Const.Keys.KEY_DATA, status)
            }
            val fragment = SecurityDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
