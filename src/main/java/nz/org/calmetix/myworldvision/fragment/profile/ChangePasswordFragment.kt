/*
 * Lets the user change their password through a two-field form, with the toolbar confirm button
 * enabled only while validForm accepts both fields. Both fields report every text change to this
 * fragment, so each keystroke reruns validation. On confirm, the keyboard is hidden, the two texts
 * go into a change-password patch, and a chain sends it, turns a non-success response into an
 * error and applies NetworkClient.mySchedulers(). Success finishes the activity, while an error is
 * parsed and shown, and the subscription is registered with addDisposable.
 */
package nz.org.calmetix.myworldvision.fragment.profile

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

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

class ChangePasswordFragment : BaseFragment(), TextWatcher {

    private var mTxtOldPassword: EditText? = null
    private var mOldPasswordLayout: TextInputLayout? = null

    private var mTxtNewPassword: EditText? = null
    private var mNewPasswordLayout: TextInputLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated and the watchers attached only when no root view is kept yet, so
        // a repeat call returns the same view without adding listeners twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_password_change, container, false)
            mOldPasswordLayout = mRootView?.findViewById(R.id.old_password_layout)
            mTxtOldPassword = mRootView?.findViewById<EditText>(R.id.txt_old_password)?.apply {
                addTextChangedListener(this@ChangePasswordFragment)
            }

            mNewPasswordLayout = mRootView?.findViewById(R.id.new_password_layout)
            mTxtNewPassword = mRootView?.findViewById<EditText>(R.id.txt_new_password)?.apply {
                addTextChangedListener(this@ChangePasswordFragment)
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)

        // update home indicator
        setHomeAsUpIndicator(R.drawable.ic_close)

        setTitle(getString(R.string.text_password))

        setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener {
            onConfirm()
        })
        // Stays disabled until a call to validForm from onTextChanged accepts both fields.
        setNavigationRightItemEnabled(false)
    }

    override fun showProgress(show: Boolean) {
        // Nothing is changed once isFinishing is true, and the visibility switch is handed to
        // postAction rather than run at once.
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun afterTextChanged(text: Editable?) {

    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * This fragment watches both fields, so a change in either one rechecks the whole form.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        validForm()
    }

    private fun onConfirm() {
        Utils.hideKeyboard(mTxtOldPassword)

        showProgress(true)

        // These are the same values that validForm checked when it enabled the confirm button.
        val oldPassword = mTxtOldPassword?.text.toString()
        val newPassword = mTxtNewPassword?.text.toString()

        patchAuth(PatchData.makeChangePassword(oldPassword, newPassword))
    }

    private fun patchAuth(patchData: PatchData) {

        // The zero-second timer emits one 0L, which triggers showProgress through doOnNext and is
        // then ignored by PatchAuthRequest. The response check comes before compose, so a failed
        // status reaches onError like a network failure.
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(PatchAuthRequest(patchData))
                .flatMap(PatchAuthResponseCheck)
                .compose(NetworkClient.mySchedulers())

        // onNext closes the activity on success, and onError shows the parsed error and hides
        // progress.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    finishActivity()
                }
        ))
    }

    /**
     * Each field is checked in order (empty, then invalid, then valid), and an empty field clears
     * its error while keeping the button disabled. For example, an empty old field with a valid
     * new password shows no errors but leaves the button off.
     */
    private fun validForm() {

        val oldPassword = mTxtOldPassword?.text.toString()
        val newPassword = mTxtNewPassword?.text.toString()

        var enable = true

        if (TextUtils.isEmpty(oldPassword)) {
            mOldPasswordLayout?.error = null
            enable = false
        } else if (!Utils.isValidPassword(oldPassword)) {
            mOldPasswordLayout?.error = getString(R.string.error_invalid_password)
            enable = false
        } else {
            mOldPasswordLayout?.error = null
        }

        if (TextUtils.isEmpty(newPassword)) {
            mNewPasswordLayout?.error = null
            enable = false
        } else if (!Utils.isValidPassword(newPassword)) {
            mNewPasswordLayout?.error = getString(R.string.error_invalid_password)
            enable = false
        } else if (enable && oldPassword.equals(newPassword)) {
            mNewPasswordLayout?.error = getString(R.string.error_cannot_same_password)
            enable = false
        } else {
            mNewPasswordLayout?.error = null
        }

        setNavigationRightItemEnabled(enable)
    }

    companion object {
        fun newInstance(): BaseFragment {
            return ChangePasswordFragment()
        }
    }
}
