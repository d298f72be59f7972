/*
 * Runs the entry screen where a user either types an email or signs in with Facebook. For the
 * email path, the server reports whether the address is available, and the result opens a signup
 * or a signin fragment. For the Facebook path, the SDK login result comes back through
 * onActivityResult into the callback. Its token is then exchanged with the server, and the
 * supporter and interest data are loaded before the intro activity starts. If the server rejects
 * the grant, the Facebook profile prefills signup instead. A global layout listener hides or shows
 * the options panel as the soft keyboard appears or disappears.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentTransaction
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView

import com.auth0.android.jwt.JWT
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.activity.EmailConfirmationActivity
import nz.org.calmetix.myworldvision.activity.IntroduceActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.EmailCheck
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.Errors
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.TextWatcherAdapter
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.Response

/**
 * Also a TextWatcher whose onTextChanged repeats the email validation done by the anonymous
 * watcher attached in onCreateView.
 */
class AuthenticateFragment : BaseFragment(), TextWatcher {
    private var mEmailLayout: TextInputLayout? = null
    private var mTxtEmail: AutoCompleteTextView? = null
    private var mBtnContinue: ActivityButton? = null
    private var mBtnFacebook: Button? = null
    private var mOptionLayout: View? = null

    /**
     * Created in onCreate and fed every activity result, so the Facebook SDK can deliver its login
     * outcome to mFacebookCallback.
     */
    private var mCallbackManager: CallbackManager? = null

    private val mFacebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            // The token is null when the result or its access token is null, and it is passed on
            // as is.
            val token = result?.accessToken?.token
            connectWithFacebook(token)
            // Hides the login options while the server exchange runs.
            mOptionLayout?.visibility = View.GONE
        }

        override fun onCancel() {

        }

        override fun onError(error: FacebookException) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intentData.hasExtra(Const.Keys.KEY_EMAIL)) {

        }

        // Registration happens once per fragment creation, before any login can start from
        // onFacebook.
        mCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view recreations, so listeners are wired only the first
        // time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_authenticate, container, false)

            mRootView?.setOnClickAction {
                // Hiding the keyboard reports back through the ResultReceiver, which clears
                // mIsShownLayout once the request has been handled.
                Utils.hideKeyboard(mTxtEmail!!, object : ResultReceiver(Handler()) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                        mIsShownLayout = false
                    }
                })
            }

            mEmailLayout = mRootView?.findViewById(R.id.email_layout)
            mTxtEmail = mRootView?.findViewById(R.id.txt_email)
            // Each edit revalidates the email, showing or clearing the field error and enabling
            // Continue only for a valid address.
            mTxtEmail?.addTextChangedListener(object: TextWatcherAdapter() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val isValid = Utils.isValidEmail(s)
                    if (isValid) {
                        mEmailLayout?.error = null
                    } else {
                        mEmailLayout?.error = getString(R.string.error_invalid_email)
                    }

                    mBtnContinue?.isEnabled = isValid
                }
            })
            mTxtEmail?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // The Done key submits only a valid email; returning false leaves the event
                    // unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val value = mTxtEmail!!.text.toString()
                        if (Utils.isValidEmail(value)) {
                            onContinue()
                        }
                    }

                    return false
                }

            })
            // Tapping the field hides the options panel and records that the user chose the email
            // layout.
            mTxtEmail?.setOnClickAction {
                mOptionLayout?.visibility = View.GONE

                mIsShownLayout = true
            }

            mOptionLayout = mRootView?.findViewById(R.id.option_layout)

            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { onContinue() }

            mBtnFacebook = mRootView?.findViewById(R.id.btn_facebook)
            mBtnFacebook?.setOnClickAction { onFacebook() }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the removal in onDestroyView, so the listener lives only while this view
        // exists.
        mRootView!!.viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener)
    }

    override fun onDestroyView() {
        // removeOnGlobalLayoutListener exists from API 16, so older releases use the deprecated
        // name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mRootView?.viewTreeObserver?.removeOnGlobalLayoutListener(mOnGlobalLayoutListener)
        } else {
            @Suppress("DEPRECATION")
            mRootView?.viewTreeObserver?.removeGlobalOnLayoutListener(mOnGlobalLayoutListener)
        }

        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Without this forwarding, the Facebook login result would never reach mFacebookCallback.
        mCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val isValid = Utils.isValidEmail(s)
        if (isValid) {
            mEmailLayout?.error = null
        } else {
            mEmailLayout?.error = getString(R.string.error_invalid_email)
        }

        mBtnContinue?.isEnabled = isValid
    }

    override fun afterTextChanged(s: Editable?) {

    }

    private fun onContinue() {
        val email = mTxtEmail!!.text.toString()

        // timer(0) emits once right away, so the button animation starts before the request is
        // subscribed, inside the same chain.
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnContinue?.startAnimation() }
                .flatMap { NetworkClient.apiService.checkEmailAddress(EmailCheck(email)) }
                .compose(NetworkClient.mySchedulers())
        // The animation is stopped on both error and completion; showError receives the parsed
        // server error.
        addDisposable(disposable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnContinue?.stopAnimation()
                },
                onComplete = {
                    mBtnContinue?.stopAnimation()
                },
                onNext = {
                    val isAvailable = it.body() ?: false
                    if (isAvailable) {
                        addFragment(SignupFragment.newInstance(email), "signup", FragmentTransaction.TRANSIT_FRAGMENT_FADE, true)
                    } else {
                        addFragment(SigninFragment.newInstance(email), "signin", FragmentTransaction.TRANSIT_FRAGMENT_FADE, true)
                    }
                }
        ))
    }

    private fun onFacebook() {
        // Clears any current Facebook session so a new login with the listed read permissions is
        // requested.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("public_profile", "email", "user_birthday"))
    }

    private fun connectWithFacebook(token: String?) {
        // The chain exchanges the Facebook token for app tokens, stores them, reads
        // primarySupporterId from the access token's JWT claims, and then fetches that supporter.
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.connectWithFacebook(token) }
                .flatMap {
                    PrefUtils.saveToken(it)

                    // A missing access token or claim throws inside flatMap, and RxJava routes
                    // that to onError.
                    val supporterId = JWT(it.accessToken!!).getClaim("primarySupporterId").asInt()
                    NetworkClient.apiService.getSupporterById(supporterId!!)
                }
                .compose(NetworkClient.mySchedulers())
        addDisposable(disposable.subscribeBy(
                onError = {
                    val error = ErrorResponse.parseError(it)
                    when (Errors.valueOf(error.error)) {
                        // INVALID_GRANT leads to signup prefilled from the Facebook profile
                        // instead of showing an error.
                        Errors.INVALID_GRANT -> getProfileFromFacebook()
                        else -> showError(error)
                    }
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val user = it.body()
                    PrefUtils.saveUser(user)

                    val supporterId = PrefUtils.getSupporterId()
                    getInterests(supporterId!!.toInt())
                }
        ))
    }

    private fun getProfileFromFacebook() {
        val token = AccessToken.getCurrentAccessToken()
        // The callback runs when the Graph request finishes; a null body or a Graph error shows
        // the raw response as a warning.
        val request = GraphRequest.newMeRequest(token) { json, response ->
            if (json == null || response?.error != null) {
                showWarning(response?.rawResponse)
            } else {
                val email = json.getString("email")
                val firstName = json.getString("first_name")
                val lastName = json.getString("last_name")

                // Each name field falls back to an empty string when getString yields null.
                addFragment(SignupFragment.newInstance(email ?: "", firstName ?: "", lastName ?: "", true), "signup", FragmentTransaction.TRANSIT_FRAGMENT_FADE, true)
                // Stops the Continue animation, which otherwise keeps running while signup opens.
                updateState()
            }
        }

        val params = Bundle()
        // Limits the Graph response to these fields; the callback reads only email and the two
        // name fields.
        params.putString("fields", "id, email, birthday, first_name, last_name")

        request.parameters = params
        request.executeAsync()
    }

    private fun updateState() {
        mBtnContinue?.stopAnimation()
    }

    private fun getInterests(supporterId: Int) {
        // zip waits for all three requests and passes the results through as one array in list
        // order: index 0 holds interests, 1 holds causes and 2 holds locations.
        val disposable = Observable.zip(
                listOf(
                        NetworkClient.apiService.getInterests(supporterId),
                        NetworkClient.apiService.getCauses(),
                        NetworkClient.apiService.getLocations()
                ),
                Function<Array<Any>, Array<Any>> { args -> args }
        ).compose(NetworkClient.mySchedulers())
        // The full cause and region lists are saved before the user's selected ids are applied,
        // and the combined Interests object is passed on to moveNext.
        addDisposable(disposable.subscribeBy(
                onError = {
                    val error = ErrorResponse.parseError(it)
                    showError(error)
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val interests = (it[0] as Response<Interests>).body()
                    val causes = (it[1] as Response<List<InterestCause>>).body()
                    val regions = (it[2] as Response<List<InterestRegion>>).body()

                    interests?.causes = causes
                    interests?.locations = regions

                    Database.saveInterestCauses(causes)
                    Database.saveInterestRegions(regions)

                    Database.updateInterestCauses(interests?.causeIds)
                    Database.updateInterestRegions(interests?.locationIds)

                    postAction { moveNext(interests) }
                }
        ))
    }

    /**
     * Opens email confirmation for the given address with the same clear-top and single-top flags,
     * slide animation and host finish as moveNext.
     */
    private fun gotoEmailConfirmation(email: String) {
        val intent = Intent(activity, EmailConfirmationActivity::class.java)
        intent.putExtra(Const.Keys.KEY_EMAIL, email)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        activity?.finish()
        showProgress(false)
    }

    /**
     * The keyboard state from the previous layout pass, compared against the current one to detect
     * when the keyboard closes.
     */
    private var mIsShownKeyboard = false
    /**
     * Set true when the email field is tapped and false after the keyboard is hidden by a tap on
     * the root view.
     */
    private var mIsShownLayout = false

    private val mOnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val r = Rect()
            mRootView?.getWindowVisibleDisplayFrame(r)
            val screenHeight = mRootView!!.rootView.height
            // The height hidden below the visible frame is treated as keyboard height. For
            // example, a root height of 1920 with a visible bottom of 1100 gives 820, which
            // exceeds 1920 × 0.15 = 288, so the keyboard counts as shown.
            val keypadHeight = screenHeight - r.bottom
            val isShownKeyboard = keypadHeight > screenHeight * 0.15 // 0.15 ratio is perhaps enough to determine keypad height.

            if (isShownKeyboard) {
                mOptionLayout?.visibility = View.GONE
            } else if (mIsShownKeyboard != isShownKeyboard) {
                mOptionLayout?.visibility = View.VISIBLE
            }

            mIsShownKeyboard = isShownKeyboard
        }
    }

    /**
     * Starts the intro activity with the interests extra, which is null when none is given, then
     * finishes the host and stops the progress indicator.
     */
    internal fun moveNext(interests: Interests? = null) {
        val intent = Intent(activity, IntroduceActivity::class.java)
        intent.putExtra(Const.Keys.KEY_INTERESTS, interests)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        activity?.finish()
        showProgress(false)
    }
}
