/*
 * Runs the account sign-up form: it collects email, first and last name and, unless in Facebook
 * mode, a password, and enables Continue only while validateForm passes. Arguments from
 * newInstance prefill the fields; each keystroke reruns validation, and Continue builds a
 * Registration and passes it to registrations. A password sign-up then goes straight to moveNext
 * with the server's verified flag. A Facebook sign-up chains into connectWithFacebook, then
 * getInterests, which stores causes and regions in Database before moveNext. Each request chain is
 * handed to addDisposable, showProgress drives the Continue button's animation, and a layout
 * listener added in onViewCreated and removed in onDestroyView hides the header and footer while
 * the keyboard is up.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AutoCompleteTextView
import android.widget.EditText

import com.auth0.android.jwt.JWT
import com.facebook.AccessToken

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.activity.IntroduceActivity
import nz.org.calmetix.myworldvision.activity.ThankYouActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.model.Registration
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.Response

class SignupFragment : BaseFragment(), TextWatcher {

    /**
     * Prefill values from the fragment arguments; a non-empty email also locks the email field.
     */
    private var mEmailAddress: String? = null
    private var mFirstName: String? = null
    private var mLastName: String? = null
    /**
     * In Facebook mode the password field is hidden and not validated, and the Facebook access
     * token is sent instead of a password. After registering, the flow logs in through Facebook.
     */
    private var mIsFacebook = false

    private var mEmailLayout: TextInputLayout? = null
    private var mFirstNameLayout: TextInputLayout? = null
    private var mLastNameLayout: TextInputLayout? = null
    private var mPasswordLayout: TextInputLayout? = null

    private var mTxtEmail: AutoCompleteTextView? = null
    private var mTxtFirstName: AutoCompleteTextView? = null
    private var mTxtLastName: AutoCompleteTextView? = null
    private var mTxtPassword: EditText? = null

    private var mBtnCancel: View? = null
    private var mBtnContinue: ActivityButton? = null

    private var mIsShownLayout = false
    /**
     * Last keyboard state seen by the layout listener, so the header and footer are restored only
     * when the keyboard changes from shown to hidden.
     */
    private var mIsShownKeyboard = false

    // Hides header and footer while the soft keyboard takes up more than 15% of the screen
    private val mOnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val windowRect = Rect()
            mRootView?.getWindowVisibleDisplayFrame(windowRect)
            val screenHeight = mRootView!!.rootView.height
            // Example: with a root height of 2000 px and a visible frame bottom of 1400,
            // keypadHeight is 600, which is above 300 (15%), so the keyboard counts as shown. A
            // bottom of 1900 gives 100, so it counts as hidden.
            val keypadHeight = screenHeight - windowRect.bottom

            val isKeyboardShown = keypadHeight > screenHeight * 0.15

            if (isKeyboardShown) {
                mRootView?.findViewById<View>(R.id.header)?.visibility = GONE
                mRootView?.findViewById<View>(R.id.footer)?.visibility = GONE
            } else if (mIsShownKeyboard != isKeyboardShown) {
                mRootView?.findViewById<View>(R.id.header)?.visibility = VISIBLE
                mRootView?.findViewById<View>(R.id.footer)?.visibility = VISIBLE
            }

            mIsShownKeyboard = isKeyboardShown
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mEmailAddress = arguments?.getString(Const.Keys.KEY_EMAIL)
        mFirstName = arguments?.getString(Const.Keys.KEY_FIRST_NAME)
        mLastName = arguments?.getString(Const.Keys.KEY_LAST_NAME)
        // With no arguments all three strings stay null and mIsFacebook falls back to false.
        mIsFacebook = arguments?.getBoolean(Const.Keys.KEY_FACEBOOK) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflation and wiring happen only while no root view exists. A retained view is returned
        // as is, so the TextWatchers and click actions are not attached twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_signup, container, false)

            mEmailLayout = mRootView?.findViewById(R.id.email_layout)
            mFirstNameLayout = mRootView?.findViewById(R.id.first_name_layout)
            mLastNameLayout = mRootView?.findViewById(R.id.last_name_layout)
            mPasswordLayout = mRootView?.findViewById(R.id.password_layout)

            mTxtEmail = mRootView?.findViewById(R.id.txt_email)
            // The field is editable only when no email was supplied; newInstance turns a null
            // email into an empty string, which also counts as empty here.
            mTxtEmail?.isEnabled = TextUtils.isEmpty(mEmailAddress)
            mTxtEmail?.setText(mEmailAddress)
            // The fragment is the TextWatcher for all four fields, so an edit in any of them
            // reaches validateForm through onTextChanged.
            mTxtEmail?.addTextChangedListener(this)

            mTxtFirstName = mRootView?.findViewById(R.id.txt_first_name)
            mTxtFirstName?.setText(mFirstName)
            mTxtFirstName?.addTextChangedListener(this)

            mTxtLastName = mRootView?.findViewById(R.id.txt_last_name)
            mTxtLastName?.setText(mLastName)
            mTxtLastName?.addTextChangedListener(this)

            mTxtPassword = mRootView?.findViewById(R.id.txt_password)
            mTxtPassword?.addTextChangedListener(this)

            // Facebook sign-ups hide both the password description and its input layout.
            val visibility = if (mIsFacebook) GONE else VISIBLE
            mRootView?.findViewById<View>(R.id.txt_password_desc)?.visibility = visibility
            mPasswordLayout?.visibility = visibility

            mBtnCancel = mRootView?.findViewById(R.id.btn_cancel)
            mBtnCancel?.setOnClickAction { onCancel() }

            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { onContinue() }

            // Runs once on the prefilled values so the button state and the email error are
            // correct before any typing.
            validateForm()
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is removed again in onDestroyView; the same object must be passed there for
        // the removal to match.
        mRootView!!.viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener)
    }

    override fun onDestroyView() {
        // ICE_CREAM_SANDWICH_MR1 is API 15, so this branch covers API 16 and later, where
        // removeOnGlobalLayoutListener exists; older versions only have
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mRootView?.viewTreeObserver?.removeOnGlobalLayoutListener(mOnGlobalLayoutListener)
        } else {
            mRootView?.viewTreeObserver?.removeGlobalOnLayoutListener(mOnGlobalLayoutListener)
        }

        super.onDestroyView()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        validateForm()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once the host is finishing; otherwise the animation change is deferred
        // through postAction.
        if (isFinishing) return

        postAction {
            if (show) {
                mBtnContinue?.startAnimation()
            } else {
                mBtnContinue?.stopAnimation()
            }
        }
    }

    private fun onCancel() {
        popBackStack()
    }

    private fun onContinue() {
        val registration = Registration().apply {
            emailAddress = mTxtEmail?.text.toString()
            firstName = mTxtFirstName?.text.toString()
            lastName = mTxtLastName?.text.toString()

            // The token comes from the Facebook SDK's current session, and the password stays
            // unset.
            if (mIsFacebook) {
                val accessToken = AccessToken.getCurrentAccessToken()
                facebookAccessToken = accessToken.token
            } else {
                password = mTxtPassword?.text.toString()
            }

            includeNativeScheme = true
        }

        // The chain in registrations calls showProgress(true) again in doOnNext, so the second
        // call repeats the same state.
        showProgress(true)

        registrations(registration)
    }

    /**
     * The email shows an error as soon as it is invalid. First and last name only need to be
     * non-empty and show no message. An empty password clears its error but still blocks Continue,
     * so an untouched field stays quiet.
     */
    private fun validateForm() {
        var isValid = true

        if (!Utils.isValidEmail(mTxtEmail?.text.toString())) {
            isValid = false
            mEmailLayout?.error = getString(R.string.error_invalid_email)
        } else {
            mEmailLayout?.error = null
        }

        if (TextUtils.isEmpty(mTxtFirstName?.text.toString())) {
            isValid = false
        }

        if (TextUtils.isEmpty(mTxtLastName?.text.toString())) {
            isValid = false
        }

        if (!mIsFacebook) {
            val password = mTxtPassword?.text.toString()

            if (TextUtils.isEmpty(password)) {
                isValid = false
                mPasswordLayout?.error = null
            } else if (!Utils.isValidPassword(password)) {
                isValid = false
                mPasswordLayout?.error = getString(R.string.error_invalid_password)
            } else {
                mPasswordLayout?.error = null
            }
        }

        // Continue is enabled only when every check above passed.
        mBtnContinue?.setEnabled(isValid)
    }

    private fun connectWithFacebook(accessToken: String?) {
        // timer(0) emits a single item at once, so progress is shown before the request. Each
        // flatMap then waits for the previous response: Facebook login, token save, then the
        // supporter lookup.
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
            .doOnNext { showProgress(true) }
            .flatMap { NetworkClient.connectWithFacebook(accessToken) }
            .flatMap {
                PrefUtils.saveToken(it)

                // The access token is decoded locally to read the primarySupporterId claim as an
                // Int, which identifies the supporter record to fetch.
                val jwt = JWT(it.accessToken!!)
                val primarySupporterId = jwt.getClaim("primarySupporterId").asInt()

                NetworkClient.apiService.getSupporterById(primarySupporterId!!)
            }
            .compose(NetworkClient.mySchedulers())
            .subscribeBy(
                onNext = {
                    val user = it.body()

                    PrefUtils.saveUser(user)

                    getInterests(PrefUtils.getSupporterId()?.toInt()!!)
                },
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                }
            )
        // The onNext handler starts getInterests with the supporter id read back from PrefUtils
        // after the user is saved, not with the JWT claim.
        addDisposable(disposable)
    }

    private fun registrations(registration: Registration) {
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
            .doOnNext { showProgress(true) }
            .flatMap { NetworkClient.apiService.registrations(registration) }
            .compose(NetworkClient.mySchedulers())
            .subscribeBy(
                onNext = {
                    val body = it.body()

                    if (mIsFacebook) {
                        // Facebook sign-ups do not navigate here. They log in next, and that
                        // chain's doOnNext turns progress back on after this chain's onComplete
                        // turns it off.
                        val accessToken = AccessToken.getCurrentAccessToken()
                        connectWithFacebook(accessToken?.token)
                    } else {
                        // A missing body or flag counts as unverified, which leads to
                        // ThankYouActivity.
                        moveNext(body?.isVerified ?: false)
                    }
                },
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                }
            )
        addDisposable(disposable)
    }

    private fun getInterests(supporterId: Int) {
        // zip waits for one response from each of the three requests. The results arrive as an
        // array in list order: index 0 is interests, 1 is causes and 2 is locations, which the
        // casts below depend on.
        val disposable = Observable.zip(
            listOf(
                NetworkClient.apiService.getInterests(supporterId),
                NetworkClient.apiService.getCauses(),
                NetworkClient.apiService.getLocations()
            )
        ) {
            // The combiner passes the raw array through unchanged.
            return@zip it
        }
            .compose(NetworkClient.mySchedulers())
            .subscribeBy(
                onNext = {
                    val interests = (it[0] as Response<Interests>).body()
                    val causes = (it[1] as Response<List<InterestCause>>).body()
                    val locations = (it[2] as Response<List<InterestRegion>>).body()

                    interests?.causes = causes
                    interests?.locations = locations

                    Database.saveInterestCauses(causes)
                    Database.saveInterestRegions(locations)

                    // Update interests
                    Database.updateInterestCauses(interests?.causeIds)
                    Database.updateInterestRegions(interests?.locationIds)

                    postAction {
                        // Passing isVerified true with non-null interests selects
                        // IntroduceActivity. If the interests body was null, moveNext falls back
                        // to AuthenticateActivity.
                        moveNext(true, interests)
                    }
                },
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                }
            )
        addDisposable(disposable)
    }

    /**
     * Target is chosen as follows: verified with interests goes to IntroduceActivity carrying
     * them; verified without interests goes to AuthenticateActivity; unverified goes to
     * ThankYouActivity with the typed email and the Facebook flag. Example: a password sign-up
     * answered with isVerified false shows ThankYouActivity.
     */
    fun moveNext(isVerified: Boolean, interests: Interests? = null) {
        val intent: Intent

        if (isVerified && interests != null) {
            intent = Intent(activity, IntroduceActivity::class.java).apply {
                putExtra(Const.Keys.KEY_INTERESTS, interests)
            }
        } else if (isVerified) {
            intent = Intent(activity, AuthenticateActivity::class.java)
        } else {
            intent = Intent(activity, ThankYouActivity::class.java).apply {
                putExtra(Const.Keys.KEY_EMAIL, mTxtEmail?.text.toString())
                putExtra(Const.Keys.KEY_FACEBOOK, mIsFacebook)
            }
        }

        // If the target activity is already in the task, the activities above it are cleared and
        // that instance is reused instead of creating a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        // The host activity is finished after the new one starts, so Back does not return to this
        // form.
        activity?.finish()

        showProgress(false)
    }

    companion object {
        /**
         * A null email is stored as an empty string, which leaves the email field editable. Null
         * names pass through unchanged, and setText(null) shows an empty field.
         */
        fun newInstance(email: String?, firstName: String? = "", lastName: String? = "", isFacebook: Boolean = false): BaseFragment {
            val bundle = Bundle().apply {
                putString(Const.Keys.KEY_EMAIL, email ?: "")
                putString(Const.Keys.KEY_FIRST_NAME, firstName)
                putString(Const.Keys.KEY_LAST_NAME, lastName)
                putBoolean(Const.Keys.KEY_FACEBOOK, isFacebook)
            }

            return SignupFragment().apply {
                arguments = bundle
            }
        }
    }
}
