/*
 * Signs in a user whose email arrives in the fragment arguments, asking only for a password.
 * Typing validates the password and enables the continue button; continue, or the keyboard's done
 * action, runs one reactive chain that logs in, saves the token and fetches the identity. An
 * unverified identity leads to email confirmation. A verified one loads the supporter by the
 * stored supporter id, then fetches interests, causes and locations together, stores them in
 * Database and opens the introduction screen. Every subscription is registered through
 * addDisposable, and each error handler stops the continue button's animation.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.EmailConfirmationActivity
import nz.org.calmetix.myworldvision.activity.IntroduceActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.Errors
import nz.org.calmetix.myworldvision.model.Identity
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.TextWatcherAdapter
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton
import retrofit2.Response

class SigninFragment: BaseFragment() {

    private var mPasswordLayout: TextInputLayout? = null
    private var mTxtPassword: EditText? = null

    private var mBtnCancel: View? = null
    private var mBtnContinue: ActivityButton? = null
    private var mBtnResetPassword: View? = null

    /**
     * Read in onCreate. newInstance stores an empty string in place of null, so a fragment made
     * through it has a non-null value here, which the `!!` in onContinue relies on.
     */
    private var mEmailAddress: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mEmailAddress = arguments?.getString(Const.Keys.KEY_EMAIL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The view is inflated once and kept in mRootView, so the listeners below are attached
        // only on the first call. Later calls return the same view, with its text and listeners
        // intact.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_signin, container, false)
            // A tap on the root hides the keyboard, and the receiver ignores the result.
            // mTxtPassword is assigned a few lines below, before any tap can reach this handler.
            mRootView?.setOnClickAction {
                Utils.hideKeyboard(mTxtPassword!!, object : ResultReceiver(Handler()) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

                    }
                })
            }
            mPasswordLayout = mRootView?.findViewById(R.id.password_layout)
            mTxtPassword = mRootView?.findViewById(R.id.txt_password)
            mTxtPassword?.addTextChangedListener(object : TextWatcherAdapter() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Only a non-empty, valid password enables continue. An error shows only for
                    // non-empty invalid text. For example, clearing the field removes the error
                    // but still disables the button.
                    var isValid = false
                    if (TextUtils.isEmpty(s)) {
                        mPasswordLayout?.error = null
                    } else if (!Utils.isValidPassword(s)) {
                        mPasswordLayout?.error = getString(R.string.error_invalid_password)
                    } else {
                        mPasswordLayout?.error = null
                        isValid = true
                    }

                    mBtnContinue?.isEnabled = isValid
                }
            })

            mTxtPassword?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                        view: TextView?,
                        actionId: Int,
                        event: KeyEvent?): Boolean {
                    // Done proceeds only when the password passes the same check as the text
                    // watcher. Returning false leaves the event unconsumed, so the view's default
                    // handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        val password = mTxtPassword!!.text.toString()
                        if (Utils.isValidPassword(password)) {
                            onContinue()
                        }
                    }
                    return false
                }
            })

            mBtnCancel = mRootView?.findViewById(R.id.btn_cancel)
            mBtnCancel?.setOnClickAction {
                onCancel()
            }

            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction {
                onContinue()
            }

            mBtnResetPassword = mRootView?.findViewById(R.id.btn_reset_password)
            mBtnResetPassword?.setOnClickAction {
                onResetPassword()
            }
        }

        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the setting is reapplied each time the fragment becomes
        // visible again.
        setDisplayHomeAsUpEnabled(false)
    }

    private fun onCancel() {
        popBackStack()
    }

    private fun onContinue() {

        // The `!!` fails if the fragment was created without an email argument.
        val email = mEmailAddress!!
        val password = mTxtPassword?.text.toString()

        // Starts the button animation, then logs in, stores the token and loads the identity
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnContinue?.startAnimation() }
                .flatMap {
                    // A zero-second timer emits once, which makes the animation start a step of
                    // the stream before login. The value login emits goes to saveToken in the next
                    // step.
                    NetworkClient.login(email, password)
                }
                .flatMap {
                    // The token is stored before the identity request is started.
                    PrefUtils.saveToken(it)
                    NetworkClient.apiService.getIdentity()
                }
                .compose(NetworkClient.mySchedulers())
        // Success passes the body, which may be null, to onProcessIdentity and leaves the
        // animation running for the later requests. Either error branch stops it.
        addDisposable(observable.subscribeBy(
                onNext = {
                    onProcessIdentity(it.body())
                },
                onError = {
                    val error = ErrorResponse.parseError(it)
                    when (Errors.Companion.valueOf(error.error)) {
                        // A rejected grant is shown as an incorrect password warning rather than
                        // the generic error.
                        Errors.INVALID_GRANT -> showWarning(R.string.error_incorrect_password)
                        else -> showError(error)
                    }

                    mBtnContinue?.stopAnimation()
                }
        ))
    }

    private fun onResetPassword() {
        addFragment(RequestPasswordFragment.newInstance(mEmailAddress), "reset_password", FragmentTransaction.TRANSIT_FRAGMENT_FADE, true)
    }

    private fun onProcessIdentity(identity: Identity?) {
        // The `== true` test treats a null identity or a null flag as unverified, which sends the
        // user to email confirmation.
        if (identity?.isVerified == true) {

            val supporterId = PrefUtils.getSupporterId()
            if (supporterId != null) {
                // The supporter id is kept as a string in preferences, and toInt throws if it is
                // not numeric.
                val id = supporterId.toInt()
                val observable = NetworkClient.apiService.getSupporterById(id)
                        .compose(NetworkClient.mySchedulers())
                // The supporter is saved before interests are requested with the same id.
                // Completion stops the animation even while the interests request may still be
                // running.
                addDisposable(observable.subscribeBy(
                        onNext = {
                            val user = it.body()
                            PrefUtils.saveUser(user)
                            getInterests(id)
                        },
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            mBtnContinue?.stopAnimation()
                        },
                        onComplete = {
                            mBtnContinue?.stopAnimation()
                        }
                ))

            }

        } else {
            moveNext(false)
        }
    }

    fun getInterests(supporterId: Int) {
        // zip emits one array only after all three requests respond, and any failure goes to
        // onError. Array positions follow this list: 0 is interests, 1 is causes, 2 is locations.
        // The casts below depend on that order.
        val observable = Observable.zip(listOf(
                NetworkClient.apiService.getInterests(supporterId),
                NetworkClient.apiService.getCauses(),
                NetworkClient.apiService.getLocations()
        )) { it }
                .compose(NetworkClient.mySchedulers())
        // The full cause and location lists are attached to interests and saved to Database. After
        // that, the causeIds and locationIds from interests are applied. postAction then opens the
        // next screen with the filled interests.
        addDisposable(observable.subscribeBy(
                onNext = {
                    val interests = (it[0] as Response<Interests>).body()
                    val causes = (it[1] as Response<List<InterestCause>>).body()
                    val locations = (it[2] as Response<List<InterestRegion>>).body()
                    interests?.causes = causes
                    interests?.locations = locations

                    Database.saveInterestCauses(causes)
                    Database.saveInterestRegions(locations)
                    Database.updateInterestCauses(interests?.causeIds)
                    Database.updateInterestRegions(interests?.locationIds)

                    postAction { moveNext(true, interests) }
                },
                onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnContinue?.stopAnimation()
                },
                onComplete = {
                    showProgress(false)
                }
        ))

    }

    /**
     * When isVerified is false, the interests argument is ignored and only the email is passed on.
     */
    fun moveNext(isVerified: Boolean, interests: Interests? = null) {
        val intent: Intent = if (!isVerified) {
            Intent(activity, EmailConfirmationActivity::class.java)
                    .apply {
                        putExtra(Const.Keys.KEY_EMAIL, mEmailAddress)
                    }
        } else {
            Intent(activity, IntroduceActivity::class.java)
                    .apply {
                        putExtra(Const.Keys.KEY_INTERESTS, interests)
                    }
        }
        // CLEAR_TOP with SINGLE_TOP means that if the target activity is already in the task, the
        // activities above it are removed. The existing instance then receives this intent instead
        // of a new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // The transition is set right after startActivity so it applies to this launch. Finishing
        // the host activity means back does not return to sign-in.
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        activity?.finish()
    }

    companion object {
        fun newInstance(email: String?): BaseFragment {
            val bundle = Bundle()
            // A null email is stored as an empty string, so onCreate reads a string rather than
            // null.
            bundle.putString(Const.Keys.KEY_EMAIL, email ?: "")
            val fragment = SigninFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
