/*
 * Shows the post-sign-up confirmation screen, with a title that depends on whether the sign-up
 * came through Facebook or email. The Resend button sends a PATCH built by
 * PatchData.makeResendActivation for the stored email address. The Done button returns to
 * AuthenticateActivity and finishes this screen. During the resend request, the Done button's
 * start and stop animation acts as the busy indicator.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.widget.ActivityButton
import retrofit2.HttpException

class ThankYouActivity : BaseActivity() {
    
    /**
     * This is kept so patchAuth can animate the button, and it stays null if the layout has no
     * btn_done, in which case the animation calls are skipped.
     */
    private var mBtnDone: ActivityButton? = null
    private var mEmailAddress: String? = null
    private var mIsFacebook:Boolean = false
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thank_you)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        // Without these extras the defaults remain: a null email and a non-Facebook title.
        if (intent.hasExtra(Const.Keys.KEY_EMAIL)) {
            mEmailAddress = intent.getStringExtra(Const.Keys.KEY_EMAIL)
        }
        if (intent.hasExtra(Const.Keys.KEY_FACEBOOK)) {
            mIsFacebook = intent.getBooleanExtra(Const.Keys.KEY_FACEBOOK, false)
        }

        // setup the title and email address controls
        findViewById<TextView>(R.id.txt_label)?.let {
            // The Facebook title ignores the email, while the email title formats mEmailAddress
            // into its string, even when it is null.
            val titleText = if (mIsFacebook)
                getString(R.string.title_connect_with_facebook)
            else
                getString(R.string.title_connect_with_email, mEmailAddress)
            it.text = titleText
        }
        findViewById<AutoCompleteTextView>(R.id.txt_email)?.let{
            it.setText(mEmailAddress)
        }

        findViewById<View>(R.id.btn_resend)?.setOnClickAction { onResend() }
        findViewById<ActivityButton>(R.id.btn_done)?.let {
            mBtnDone = it
            it.setOnClickAction { onDone() }
        }
    }

    private fun onDone() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing AuthenticateActivity in the task instead of
        // stacking a new one.
        val intent = Intent(this, AuthenticateActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        finish()
    }

    private fun onResend() {
        // The request carries whatever email was passed in the intent extras.
        patchAuth(PatchData.makeResendActivation(mEmailAddress, true))
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    private fun patchAuth(patchData: PatchData) {
        // timer(0) fires once immediately so the animation starts before the PATCH, and a
        // non-successful response becomes an HttpException.
        val observable = Observable
                .timer(0, TimeUnit.SECONDS)
                    .doOnNext { mBtnDone?.startAnimation() }
                    .flatMap { NetworkClient.apiService.patchAuth(patchData) }
                    .flatMap { return@flatMap if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())
        
        // A successful response needs no handling beyond onComplete stopping the animation, so
        // onNext is left empty.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnDone?.stopAnimation()
                },
                onComplete = {
                    mBtnDone?.stopAnimation()
                },
                onNext = { }
        ))
    }

    /**
     * Supplies this layout's container view id for BaseActivity's containerViewId property.
     */
    override val containerViewId: Int
        get() = R.id.container

}
