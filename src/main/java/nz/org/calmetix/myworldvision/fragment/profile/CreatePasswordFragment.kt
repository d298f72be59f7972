/*
 * Lets the user set a new account password and returns the resulting connection status to the
 * calling activity. Each keystroke is checked by onTextChanged, which shows or clears a field
 * error and enables the continue button only for a valid password. Pressing continue runs
 * patchAuth: a password patch request and, if it succeeds, a connection-status request, with the
 * button animation and page indicator shown meanwhile. The views are inflated once into mRootView
 * and cached in fields that the validation, progress and request code all share.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.app.Activity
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

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ConnectionStatus
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import retrofit2.HttpException
import retrofit2.Response

class CreatePasswordFragment : BaseFragment(), TextWatcher {
    private var mBtnContinue: ActivityButton? = null
    private var mTxtPassword: EditText? = null
    private var mPasswordLayout: TextInputLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The hierarchy is built only on the first call and reused afterwards, so the text
        // listener and click action are not registered again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_password_create, container, false)
            mPasswordLayout = mRootView?.findViewById(R.id.password_layout)
            mTxtPassword = mRootView?.findViewById(R.id.txt_password)
            // The fragment is its own TextWatcher, and only onTextChanged does any work.
            mTxtPassword?.addTextChangedListener(this)
            mBtnContinue = mRootView?.findViewById(R.id.btn_continue)
            mBtnContinue?.apply {
                setOnClickAction {
                    onContinue()
                }
            }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setHomeAsUpIndicator(R.drawable.ic_close)
        setTitle(getString(R.string.text_password))
    }

    override fun showProgress(show: Boolean) {
        // Returns without touching the views once isFinishing is true.
        if (isFinishing) {
            return
        }

        postAction {
            if (show) {
                mBtnContinue?.startAnimation()
            } else {
                mBtnContinue?.stopAnimation()
            }

            // The page indicator is visible exactly while progress is shown.
            mRootView?.findViewById<View>(R.id.page_indicator)?.apply {
                visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // An empty field clears the error but leaves the button disabled, and a non-empty invalid
        // value shows the error and disables it. The button is enabled only in the remaining case,
        // where Utils.isValidPassword accepts the text.
        var isValid = false
        when {
            TextUtils.isEmpty(s) -> mPasswordLayout?.error = null
            !Utils.isValidPassword(s) -> mPasswordLayout?.error = getString(R.string.error_invalid_password)
            else -> {
                isValid = true
                mPasswordLayout?.error = null
            }
        }
        mBtnContinue?.isEnabled = isValid
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

    private fun onContinue() {
        // Reads the field's current text at the moment continue is pressed.
        val password = mTxtPassword?.text.toString()
        patchAuth(PatchData.makeAddPassword(password))
    }

    private fun patchAuth(patchData: PatchData) {
        // A zero-delay timer emits a single item that starts the chain, so hiding the keyboard and
        // showing progress run inside the stream before the patch request is made.
        val disposable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext {
                    Utils.hideKeyboard(mTxtPassword)
                    showProgress(true)
                }
                .flatMap {
                    NetworkClient.apiService.patchAuth(patchData)
                }
                .flatMap { response ->
                    if (response.isSuccessful) {
                        NetworkClient.apiService.getConnectionStatus()
                    } else {
                        Observable.error<Response<ConnectionStatus>>(HttpException(response))
                    }
                }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        },
                        onNext = {
                            val intent = intentData.apply {
                                // The connection-status body is put under KEY_DATA, and the
                                // activity finishes with RESULT_OK.
                                putExtra(Const.Keys.KEY_DATA, it.body())
                            }
                            finishActivity(Activity.RESULT_OK, intent)
                        }
                )
        // The subscription is handed to addDisposable, not kept by this method.
        addDisposable(disposable)
    }

    companion object {
        /**
         * Factory that returns a new instance typed as BaseFragment.
         */
        fun newInstance(): BaseFragment = CreatePasswordFragment()
    }
}
