/*
 * Routes the user from the launch screen, either by acting on an incoming app link or by checking
 * the stored login state. checkForAppLink runs first in both onCreate and onNewIntent. A matched
 * activation or manager-invitation link posts to the API, and on success or failure it then falls
 * through to checkForAuthentication. When the user is logged in, that check fetches the identity
 * to decide verification. moveNext and onResetPassword each start the next screen and finish this
 * one, and every Rx subscription is registered through addDisposable.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.AcceptManagerInvitation
import nz.org.calmetix.myworldvision.model.Activation
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import retrofit2.HttpException

class SlashActivity : BaseActivity() {

    /**
     * Link handling takes precedence, so the login-state routing runs only when no known link host
     * matched.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slash)

        if (!checkForAppLink()) {
            checkForAuthentication()
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // checkForAppLink reads getIntent(), so the new link replaces the one first handled.
        setIntent(intent)
        if (!checkForAppLink()) {
            checkForAuthentication()
        }
    }

    /**
     * A missing body or a null isVerified counts as unverified, which routes the user to email
     * confirmation instead of the main screen. A failed request (e.g. a 401 once the session has
     * ended) is shown as an error instead.
     */
    private fun checkForActivation() {
        // The flatMap turns a non-successful Response into an HttpException, so it arrives in
        // onError rather than onNext.
        val observable = NetworkClient.apiService.getIdentity()
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())

        addDisposable(observable.subscribeBy(
                onError = { error -> showError(ErrorResponse.parseError(error)) },
                onNext = { response ->
                    val identity = response.body()
                    val isVerified = if (identity == null) false else identity.isVerified ?: false
                    moveNext(true, isVerified)
                }
        ))
    }

    private fun checkForAuthentication() {
        if (!PrefUtils.isAuthenticated()) {
            // The second argument is ignored here, because moveNext checks isAuthenticated first.
            moveNext(false, false)
        }
        else {
            checkForActivation()
        }
    }

    // Handles the app link the activity was opened with
    private fun checkForAppLink() : Boolean {
        val action = intent.action
        val data = intent.data
        // Only VIEW intents that carry a URI are considered, and the URI's host selects the
        // action.
        if (Intent.ACTION_VIEW == action && data != null) {
            val host = data.host
            val paths = data.pathSegments
            host?.let {
                when (it) {
                    "activation" -> {
                        // The token must be the first path segment, and paths[0] throws if the
                        // link has no segments.
                        postActivation(paths[0])
                        return true
                    }
                    "reset-password" -> {
                        onResetPassword(data)
                        return true
                    }
                    "fundraising-manager-invitation" -> {
                        // For a link such as fundraising-manager-invitation/abc/42, teamId is
                        // "abc" and the invitation id is "42".
                        val teamId = paths[0]
                        val postData = AcceptManagerInvitation()
                        postData.id = paths[1] // invitation id
                        // A stored supporter id that is null stays null, and a non-numeric one
                        // makes toInt throw.
                        postData.supporterId = PrefUtils.getSupporterId()?.toInt()
                        postAcceptInvitation(teamId, postData)
                        return true
                    }
                    else -> {}
                }
            }
        }
        // This is reached for other actions, a missing URI, a null host or an unrecognised host.
        return false
    }

    private fun moveNext(isAuthenticated: Boolean, isVerified: Boolean) {
        val intent = if (!isAuthenticated) {
            Intent(this, AuthenticateActivity::class.java)
        }
        else if (!isVerified) {
            Intent(this, EmailConfirmationActivity::class.java)
                    .putExtra(Const.Keys.KEY_EMAIL, PrefUtils.getUser()?.emailAddress)
        }
        else {
            Intent(this, MainActivity::class.java)
        }
        // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the target in the task is
        // reused, and the activities above it are removed.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        // Finishing keeps this routing screen off the back stack.
        finish()
    }

    private fun onResetPassword(data: Uri) {
        val intent = Intent(this, DetailsActivity::class.java)
        // The whole link URI is forwarded, so DetailsActivity receives the same link data this
        // screen got.
        intent.data = data
        intent.putExtra(Const.Keys.KEY_VIEW_ID, Const.Views.VIEW_RESET_PASSWORD)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        finish()
    }

    private fun postAcceptInvitation(teamId: String, postData: AcceptManagerInvitation) {

        // timer(0) emits once at subscription, giving doOnNext a point to show progress before the
        // request is made.
        val observable = Observable
                .timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }
                    .flatMap { NetworkClient.apiService.postAcceptManagerInvite(teamId, postData) }
                    .flatMap { return@flatMap if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())

        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                    checkForAuthentication()
                },
                onComplete = { showProgress(false) },
                onNext = {
                    checkForAuthentication()
                }
        ))
    }

    private fun postActivation(token: String) {
        // This is the same timer, progress and request pipeline as postAcceptInvitation, here
        // sending the token wrapped in Activation.
        val observable = Observable
                .timer(0, TimeUnit.SECONDS)
                    .doOnNext { showProgress(true) }
                    .flatMap { NetworkClient.apiService.postActivation(Activation(token)) }
                    .flatMap { return@flatMap if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())

        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                    checkForAuthentication()
                },
                onComplete = { showProgress(false) },
                onNext = {
                    checkForAuthentication()
                }
        ))
    }
}
