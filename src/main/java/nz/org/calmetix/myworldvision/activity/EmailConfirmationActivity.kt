/*
 * Shows the address the user signed up with and lets them either ask the server to resend the
 * activation email or move on to the authentication screen. The resend path builds a
 * resend-activation patch from the stored address and sends it through the API client. While that
 * request is in flight, the Done button shows its loading animation. A failed request is parsed
 * into an error message.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AutoCompleteTextView
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.widget.ActivityButton
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

class EmailConfirmationActivity : BaseActivity() {
    /**
     * Stays null when the launching intent has no email extra; that null is then shown in the
     * field and passed to the resend patch.
     */
    private var mEmailAddress: String? = null
    private var mBtnDone: ActivityButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_email_confirmation)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        if (intent.hasExtra(Const.Keys.KEY_EMAIL)) {
            mEmailAddress = intent.getStringExtra(Const.Keys.KEY_EMAIL)
        }

        findViewById<AutoCompleteTextView>(R.id.txt_email)?.setText(mEmailAddress)
        findViewById<View>(R.id.btn_resend)?.setOnClickAction {
            onResend()
        }
        // The button is kept so the request chain can start and stop its animation.
        mBtnDone = findViewById<ActivityButton>(R.id.btn_done)?.also {
            it.setOnClickAction {
                onDone()
            }
        }
    }

    override val containerViewId get() = R.id.container

    private fun onDone() {
        val intent = Intent(this, AuthenticateActivity::class.java)
        // If AuthenticateActivity is already in the task, CLEAR_TOP removes the activities above
        // it and SINGLE_TOP hands the intent to that existing instance instead of creating a new
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        finish()
    }

    private fun onResend() {
        patchAuth(PatchData.makeResendActivation(mEmailAddress, true))
    }

    private fun patchAuth(patchData: PatchData) {
        // The zero-delay timer gives the chain a first emission, so the Done button's animation
        // starts before the patch request is made. A response that is not successful becomes an
        // HttpException, so it reaches onError rather than onNext.
        val obs = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnDone?.startAnimation() }
                .flatMap { NetworkClient.apiService.patchAuth(patchData) }
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it))}
                .compose(NetworkClient.mySchedulers())

        // The emitted response is ignored. The animation is stopped both on completion and on
        // error, so it never keeps spinning after the request ends.
        addDisposable(obs.subscribeBy(
                onComplete = {
                    mBtnDone?.stopAnimation()
                },
                onNext = {},
                onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnDone?.stopAnimation()
                }
        ))
    }
}
