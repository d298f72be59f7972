/*
 * Lets a user set a new password from a reset link. The hash and datetime come from the path of
 * the launching intent's URI. The entered password is checked on every keystroke, and only a valid
 * one enables the continue button. A tap sends the hash, datetime and password to the API through
 * a disposable Rx chain that animates the button while the request runs. A non-successful HTTP
 * response is shown as an error; a successful one returns to AuthenticateActivity and finishes the
 * current activity.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import retrofit2.HttpException
import retrofit2.Response

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.ResetPassword
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

class ResetPasswordFragment : BaseFragment(), TextWatcher {

    private var mPasswordLayout: TextInputLayout? = null
    private var mTxtPassword: EditText? = null
    private var mBtnContinue: ActivityButton? = null
    /**
     * mHash and mDatetime stay null unless the URI has at least two path segments, and whatever
     * they hold is sent with the password.
     */
    private var mHash: String? = null
    private var mDatetime: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intentData
        val data = intent?.data
        if (null != intent && null != data) {
            // Reset link path: /<hash>/<datetime>
            val pathSegments = data.pathSegments
            // Only the first two segments are read: for the path /abc/xyz/extra, mHash is "abc",
            // mDatetime is "xyz", and "extra" is ignored.
            if (pathSegments.size >= 2) {
                mHash = pathSegments[0]
                mDatetime = pathSegments[1]
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept once built, so inflation and the listener wiring below run only on
        // the first call and listeners are not added twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_password_reset, container, false)

            mPasswordLayout = mRootView?.findViewById(R.id.password_layout)
            mTxtPassword = mRootView?.findViewById(R.id.txt_password)
            mTxtPassword?.addTextChangedListener(this)
            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.setOnClickAction { onContinue() }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setNavigationRightItem(R.drawable.ic_logo_sm, null)
    }

    override fun showProgress(show: Boolean) {
        if (isFinishing) return

        postAction {
            when {
                show -> mBtnContinue?.startAnimation()
                else -> mBtnContinue?.stopAnimation()
            }
            super.showProgress(show)
        }
    }

    /**
     * The button is enabled only for non-empty text that passes Utils.isValidPassword. Empty text
     * clears the error without enabling the button, so nothing is flagged before the user types.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        var valid = false
        when {
            TextUtils.isEmpty(text) -> mPasswordLayout?.error = null
            Utils.isValidPassword(text) -> {
                mPasswordLayout?.error = null
                valid = true
            }
            else -> {
                mPasswordLayout?.error = getString(R.string.error_invalid_password)
            }
        }
        mBtnContinue?.isEnabled = valid
    }

    private fun onContinue() {
        resetPassword(mTxtPassword?.text.toString())
    }

    private fun moveNext() {
        val intent = Intent(activity, AuthenticateActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back an AuthenticateActivity already in the task and
        // removes the activities above it, instead of stacking a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        activity?.finish()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    companion object {

        /**
         * Takes no arguments, because the reset data comes from the host intent in onCreate, not
         * from fragment arguments.
         */
        fun newInstance(): BaseFragment {
            return ResetPasswordFragment()
        }
    }

    private fun resetPassword(password: String) {
        // The zero-second timer gives one emission, so hiding the keyboard and starting progress
        // happen inside the chain just before the request. A non-successful status is turned into
        // an HttpException so it reaches onError and is parsed by ErrorResponse. On success,
        // onNext navigates away and onComplete then stops the progress.
        addDisposable(
            Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    Utils.hideKeyboard(mTxtPassword)
                    showProgress(true)
                }
                .flatMap { NetworkClient.apiService.resetPassword(ResetPassword(mHash, mDatetime, password)) }
                .flatMap { response: Response<Void> -> if (response.isSuccessful) Observable.just(response) else Observable.error(HttpException(response)) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                    onNext = { moveNext() },
                    onError = { error ->
                        showError(ErrorResponse.parseError(error))
                        showProgress(false)
                    },
                    onComplete = {
                        showProgress(false)
                    }
                )
        )
    }
}
