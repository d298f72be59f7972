/*
 * Lets a user request a password-reset email for an address, prefilled from the fragment
 * arguments. The view is inflated once and kept in mRootView. The email field is revalidated on
 * each edit, and that result enables or disables the continue button. Continue sends the request
 * through an Rx chain to the API; on success the form is swapped for a resend view and the button
 * reads done, so the next press leaves the screen. The resend button always sends again.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.RequestResetPassword
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.HttpException
import retrofit2.Response

class RequestPasswordFragment : BaseFragment(), TextWatcher {
    companion object {
        /**
         * A null email is stored as an empty string under KEY_EMAIL, which onCreate reads back
         * into mEmailAddress.
         */
        fun newInstance(email: String?): BaseFragment {
            return RequestPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString(Const.Keys.KEY_EMAIL, email ?: "")
                }
            }
        }
    }

    private var mEmailAddress: String? = null
    private var mEmailLayout: TextInputLayout? = null
    private var mTxtEmail: AutoCompleteTextView? = null
    private var mBtnContinue: ActivityButton? = null
    private var mBtnResend: View? = null
    private var mPasswordResetForm: View? = null
    private var mPasswordResendView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mEmailAddress = arguments?.getString(Const.Keys.KEY_EMAIL)
    }

    override fun onStart() {
        super.onStart()
        // A restart reuses the view without onViewCreated, so up navigation is enabled again here.
        setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        // Up navigation is enabled in onViewCreated and onStart and disabled here, so it is on only
        // while this screen is showing.
        setDisplayHomeAsUpEnabled(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is built only on the first call and reused afterwards, so listeners are not
        // attached twice and a hidden form stays hidden when the view is shown again.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_password_request, container, false)
            mEmailLayout = mRootView?.findViewById(R.id.email_layout)
            mTxtEmail = mRootView?.findViewById(R.id.txt_email)
            mTxtEmail?.setText(mEmailAddress)
            mTxtEmail?.addTextChangedListener(this)
            mPasswordResetForm = mRootView?.findViewById(R.id.password_reset_form)
            mPasswordResendView = mRootView?.findViewById(R.id.password_resend_view)
            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            // setText ran before the listener was added, so onTextChanged never saw the prefilled
            // address; the initial enabled state is therefore set from it here.
            mBtnContinue?.isEnabled = Utils.isValidEmail(mEmailAddress)
            mBtnContinue?.setOnClickAction { onContinue(false) }
            mBtnResend = mRootView?.findViewById(R.id.btn_resend)
            mBtnResend?.setOnClickAction { onContinue(true) }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The whole current text is checked on every edit: an invalid address shows the error on the
     * layout and disables continue, and a valid one clears the error and enables it.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val validEmail = Utils.isValidEmail(text)
        if(validEmail) {
            mEmailLayout?.error = null
        } else {
            mEmailLayout?.error = getString(R.string.error_invalid_email)
        }
        mBtnContinue?.isEnabled = validEmail
    }

    override fun afterTextChanged(text: Editable?) {
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    private fun onContinue(forceResend: Boolean) {
        // The non-null assertion relies on onCreateView having run, since both click actions are
        // attached there.
        val email = mTxtEmail!!.text.toString()
        // Once the reset form is hidden (request already sent), "continue" just leaves the screen
        if(forceResend || mPasswordResetForm?.visibility == View.VISIBLE) {
            requestResetPassword(email)
        } else {
            popBackStack()
        }
    }

    private fun requestResetPassword(emailAddress: String) {
        // The zero-second timer emits once, so the button animation starts as part of the chain
        // before the API call. Unsuccessful HTTP responses are turned into HttpException so that
        // they reach onError rather than onNext.
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnContinue?.startAnimation() }
                .flatMap { NetworkClient.apiService.requestResetPassword(RequestResetPassword(emailAddress, "", true)) }
                .flatMap { if(it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers<Response<Void>>())
        // onNext hides the form, which makes the next continue press pop the back stack. Both
        // onError and onComplete stop the button animation, and onError also shows the parsed
        // error.
        addDisposable(observable
                        .subscribeBy(
                                onError = {
                                    showError(ErrorResponse.parseError(it))
                                    mBtnContinue?.stopAnimation()
                                },
                                onComplete = {
                                    mBtnContinue?.stopAnimation()
                                },
                                onNext = {
                                    mPasswordResetForm?.visibility = View.GONE
                                    mPasswordResendView?.visibility = View.VISIBLE
                                    mBtnContinue?.setText(R.string.button_done)
                                }))
    }
}
