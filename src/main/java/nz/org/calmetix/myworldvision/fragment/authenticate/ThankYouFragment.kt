/*
 * Shows a confirmation screen whose label depends on whether the flow came through Facebook or by
 * email. It fills in the email address and offers a resend action and a done action. The email and
 * the flag are passed as fragment arguments built by newInstance and read back in onCreate. Resend
 * sends a PatchData built by makeResendActivation through the API while animating the done button,
 * and shows any parsed error. Done returns to AuthenticateActivity.
 */
package nz.org.calmetix.myworldvision.fragment.authenticate

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import retrofit2.HttpException
import retrofit2.Response

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.widget.ActivityButton

class ThankYouFragment : BaseFragment() {

    private var mEmailAddress: String? = null
    private var mBtnDone: ActivityButton? = null
    private var mIsFacebook: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mEmailAddress = arguments?.getString(Const.Keys.KEY_EMAIL)
        // With no arguments bundle the flag falls back to false, so the email label is used.
        mIsFacebook = arguments?.getBoolean(Const.Keys.KEY_FACEBOOK) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is built once and reused, so the label, email text and click handlers are set
        // only on the first call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_thank_you, container, false)

            val txtLabel: TextView? = mRootView?.findViewById(R.id.txt_label)
            // In the email case the address is a format argument of the string resource; when
            // built by newInstance, a null email has already become an empty string.
            val labelText: String? = when {
                mIsFacebook -> getString(R.string.title_connect_with_facebook)
                else -> getString(R.string.title_connect_with_email, mEmailAddress)
            }

            txtLabel?.text = labelText

            mRootView?.findViewById<AutoCompleteTextView>(R.id.txt_email)?.setText(mEmailAddress)
            mRootView?.findViewById<View>(R.id.btn_resend)?.setOnClickAction {
                onResend()
            }

            mBtnDone = mRootView?.findViewById(R.id.btn_done)
            mBtnDone?.setOnClickAction {
                onDone()
            }
        }
        return mRootView
    }

    private fun onDone() {
        val intent = Intent(activity, AuthenticateActivity::class.java)
        // These flags reuse an AuthenticateActivity already in the task and clear the activities
        // above it, rather than starting a new instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    private fun onResend() {
        // Resends for the address taken from the arguments, which may be empty when newInstance
        // received null.
        patchAuth(PatchData.makeResendActivation(mEmailAddress, true))
    }

    companion object {

        /**
         * A null email is stored as "", so onCreate reads an empty string rather than null for
         * fragments made here.
         */
        fun newInstance(email: String?, isFacebook: Boolean = false): BaseFragment {
            val args = Bundle()
            args.putString(Const.Keys.KEY_EMAIL, email ?: "")
            args.putBoolean(Const.Keys.KEY_FACEBOOK, isFacebook)

            val fragment = ThankYouFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun patchAuth(patchData: PatchData) {
        // The zero-delay timer lets the done button's animation start inside the chain before the
        // request. A non-successful response is raised as HttpException, so onError shows the
        // parsed error. Both onError and onComplete stop the animation, and a successful response
        // needs no other action.
        addDisposable(
            Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnDone?.startAnimation() }
                .flatMap { NetworkClient.apiService.patchAuth(patchData) }
                .flatMap { response: Response<Void> ->
                    when {
                        response.isSuccessful -> Observable.just(response)
                        else -> Observable.error(HttpException(response))
                    }
                }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                    onNext = {
                        // Do nothing
                    },
                    onError = { error: Throwable ->
                        showError(ErrorResponse.parseError(error))
                        mBtnDone?.stopAnimation()
                    },
                    onComplete = {
                        mBtnDone?.stopAnimation()
                    }
                )
        )
    }
}
