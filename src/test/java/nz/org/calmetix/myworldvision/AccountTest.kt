/*
 * Drives the app's account flows end to end under Robolectric against the backend that AppRunner
 * starts in-process. Each test sets up supporters through the app's own API client and starts the
 * app through AppRunner. It then types and taps on the shown views and waits for the expected
 * activity or text. Last, it checks the backend's records and the app's stored preferences or
 * database. Helpers such as newSupporter, enterEmail and signInThroughScreens build the common
 * starting points. facebookLogin and the FacebookGraph shadow replace Facebook's login screen and
 * Graph API with a given token and the profile held in facebookMe. The backend and facebookMe
 * persist across tests, so tests that create supporters give each one an address built from
 * System.nanoTime.
 */
package nz.org.calmetix.myworldvision

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.activity.EmailConfirmationActivity
import nz.org.calmetix.myworldvision.activity.IntroduceActivity
import nz.org.calmetix.myworldvision.activity.MainActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fcm.MyFirebaseInstanceIDService
import nz.org.calmetix.myworldvision.fcm.MyFirebaseMessagingService
import nz.org.calmetix.myworldvision.fragment.authenticate.AuthenticateFragment
import nz.org.calmetix.myworldvision.fragment.main.FinancialFragment
import nz.org.calmetix.myworldvision.fragment.main.FundraiseFragment
import nz.org.calmetix.myworldvision.fragment.main.ProfileFragment
import nz.org.calmetix.myworldvision.fragment.main.SummaryFragment
import nz.org.calmetix.myworldvision.fragment.main.SupportFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferencesFragment
import nz.org.calmetix.myworldvision.model.Activation
import nz.org.calmetix.myworldvision.model.Registration
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Sign-up, sign-in, activation, password reset, interests, the main screen, session and push. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AccountTest.FacebookGraph::class])
class AccountTest {
    /**
     * Non-null only when AppRunner started its own backend; when the backend system property names
     * a running server this getter throws, so these tests need the in-process one.
     */
    private val backend get() = AppRunner.backend!!

    @Test
    fun emailEntryRefusesBadAddressAndSendsKnownToSignIn() {
        AppRunner.start()
        // Each bad value replaces the field's text in turn, so the empty string also covers
        // clearing an address typed before it.
        for (bad in listOf("someone@", "")) {
            AppRunner.type(R.id.txt_email, bad)
            assertFalse(AppRunner.find<View>(R.id.btn_continue).isEnabled)
        }
        AppRunner.viewWithText("Enter a valid email address")
        enterEmail("known@example.org")
    }

    /**
     * The wrong-password message arrives only after the server answers, so it is polled with
     * runCatching, because viewWithText throws until such a view exists.
     */
    @Test
    fun signInWarnsOfWrongPasswordThenOpensInterests() {
        val email = newSupporter()
        AppRunner.start()
        enterEmail(email)
        AppRunner.type(R.id.txt_password, "Wrong123")
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { runCatching { AppRunner.viewWithText("The email address or password is incorrect") }.isSuccess }
        AppRunner.type(R.id.txt_password, PASSWORD)
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is IntroduceActivity }
        // The stored user's id is compared as text, so the backend supporter's id is turned into a
        // string first.
        assertEquals(backend.findByEmail(email)!!.id.toString(), PrefUtils.getUser()?.id)
    }

    /**
     * After sign-in the interests screen offers causes and then regions; the tapped choice on each
     * page must reach both the server and the local database.
     */
    @Test
    fun pickedInterestsReachServerAndDatabase() {
        val email = newSupporter()
        signInThroughScreens(email, PASSWORD)
        tapItem("Clean water")
        AppRunner.click(R.id.btn_continue)
        // The region page appears only after Continue, so its label is polled before it is tapped.
        AppRunner.waitFor { runCatching { AppRunner.viewWithText("Africa") }.isSuccess }
        tapItem("Africa")
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is MainActivity }
        val interests = backend.findByEmail(email)!!.interests
        // Both the server's lists and the database hold ids as strings, and for the two labels
        // tapped all four lists must be exactly ["2"].
        assertEquals(listOf("2"), interests.getAsJsonArray("causeIds").map { it.asString })
        assertEquals(listOf("2"), interests.getAsJsonArray("locationIds").map { it.asString })
        assertEquals(listOf("2"), Database.getInterestCauseIds())
        assertEquals(listOf("2"), Database.getInterestRegionIds())
    }

    /**
     * newSupporter(verified = false) leaves the activation link unused in lastActivationLink;
     * opening it as an app link must mark the supporter verified and end on the sign-in screen.
     */
    @Test
    fun activationLinkVerifiesSupporter() {
        val email = newSupporter(verified = false)
        AppRunner.start(backend.lastActivationLink)
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
        assertTrue(backend.findByEmail(email)!!.verified)
    }

    /**
     * Requests a reset from the sign-in form, opens the sent link as an app link, sets a new
     * password and then proves it by signing in with it.
     */
    @Test
    fun forgottenPasswordIsResetThroughLink() {
        val email = newSupporter()
        AppRunner.start()
        enterEmail(email)
        AppRunner.click(R.id.btn_reset_password)
        AppRunner.waitFor { shows(R.id.password_reset_form) }
        // The previous link is kept so the wait can tell a newly sent reset link from one left by
        // an earlier test.
        val before = backend.lastResetLink
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { backend.lastResetLink != before && AppRunner.find<View>(R.id.btn_resend).isShown }
        // start with keep false resets the stored preferences, so the link is opened as on a fresh
        // install.
        AppRunner.start(backend.lastResetLink)
        AppRunner.type(R.id.txt_password, "N3wPassword")
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
        signInThroughScreens(email, "N3wPassword")
    }

    /**
     * A stored session for an unverified supporter must open the confirmation screen showing its
     * address; Resend must send another link and Done must return to sign-in.
     */
    @Test
    fun unverifiedStartConfirmsEmailResendsAndReturns() {
        val email = newSupporter(verified = false)
        AppRunner.signIn(email, PASSWORD)
        AppRunner.waitFor { AppRunner.current is EmailConfirmationActivity }
        assertEquals(email, AppRunner.find<TextView>(R.id.txt_email).text.toString())
        // Counting sent links rather than comparing the last one detects a resend even if the new
        // link text equals an earlier one.
        val sent = backend.sentLinks.size
        AppRunner.click(R.id.btn_resend)
        AppRunner.waitFor { backend.sentLinks.size > sent }
        AppRunner.click(R.id.btn_done)
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
    }

    /**
     * The token is also registered as the supporter's Facebook token, which lets the backend match
     * the login to that supporter; nanoTime keeps it distinct from tokens of earlier tests.
     */
    @Test
    fun facebookLoginSignsInLinkedSupporter() {
        val token = "fb-${System.nanoTime()}"
        val email = newSupporter(facebook = token)
        AppRunner.start()
        facebookLogin(token)
        AppRunner.waitFor { AppRunner.current is IntroduceActivity }
        assertEquals(backend.findByEmail(email)!!.id.toString(), PrefUtils.getUser()?.id)
    }

    /**
     * No supporter holds this token, so the app reads the profile from the Graph API (answered by
     * FacebookGraph from facebookMe), prefills the sign-up form, and Continue registers the
     * address.
     */
    @Test
    fun unlinkedFacebookLoginLeadsToSignUp() {
        val token = "fb-${System.nanoTime()}"
        val email = "fb${System.nanoTime()}@example.org"
        // The companion field keeps its value between tests, so each Facebook test that needs a
        // profile sets its own before logging in.
        facebookMe = JSONObject(mapOf("id" to "fb-new", "email" to email, "first_name" to "Fay", "last_name" to "Book"))
        AppRunner.start()
        facebookLogin(token)
        AppRunner.waitFor { AppRunner.find<TextView>(R.id.txt_first_name).text.toString() == "Fay" }
        assertEquals(email, AppRunner.find<TextView>(R.id.txt_email).text.toString())
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is IntroduceActivity }
        // The new supporter on the server must carry the token the login was made with.
        assertEquals(token, backend.findByEmail(email)!!.facebookToken)
    }

    /**
     * When the server refuses the prefilled sign-up because the address already has an account,
     * the form's Continue must be clickable again.
     */
    @Test
    fun refusedFacebookSignUpFreesItsButton() {
        val email = newSupporter() // the Facebook address already has an account of its own
        facebookMe = JSONObject(mapOf("id" to "fb-new", "email" to email, "first_name" to "Ann", "last_name" to "Able"))
        AppRunner.start()
        facebookLogin("fb-${System.nanoTime()}")
        AppRunner.waitFor { AppRunner.find<TextView>(R.id.txt_first_name).text.toString() == "Ann" }
        AppRunner.click(R.id.btn_continue) // the registration is refused: the address has an account
        // click settles the app before returning, so the refusal has been handled by the time
        // clickability is read.
        assertTrue(AppRunner.find<View>(R.id.btn_continue).isClickable)
    }

    /**
     * Checks the header's name and Picasso-loaded photo, then that each of the five tabs shows its
     * own root fragment and keeps a fragment pushed on it across tab switches and a back press.
     */
    @Test
    fun mainScreenTabsKeepTheirStacks() {
        val email = newSupporter()
        // The photo URL points at an image served by the backend itself, so the header image can
        // load.
        backend.findByEmail(email)!!.photoUrl = backend.baseUrl + "images/stock-face.png"
        AppRunner.signIn(email, PASSWORD)
        AppRunner.waitFor { AppRunner.current is MainActivity }
        assertEquals("Ann Able", AppRunner.find<TextView>(R.id.txt_profile).text.toString())
        // The drawable is compared by its class's simple name, so the test needs no reference to
        // Picasso's drawable class.
        AppRunner.waitFor { AppRunner.find<ImageView>(R.id.img_profile).drawable?.javaClass?.simpleName == "PicassoDrawable" }
        val tabs = AppRunner.find<TabLayout>(android.R.id.tabs)
        val kinds = listOf(SummaryFragment::class, SupportFragment::class, FundraiseFragment::class, FinancialFragment::class, ProfileFragment::class)
        // Going from index 4 down to 0 pairs each tab with kinds[i], the fragment class that tab
        // must show.
        for (i in 4 downTo 0) {
            selectTab(tabs, i)
            assertTrue(kinds[i].isInstance(shownFragment()))
        }
        // Preferences pushed on the profile tab must still be on top after visiting the summary
        // tab and coming back.
        selectTab(tabs, 4)
        AppRunner.click(R.id.preferences)
        AppRunner.waitFor { shownFragment() is PreferencesFragment }
        selectTab(tabs, 0)
        assertTrue(shownFragment() is SummaryFragment)
        selectTab(tabs, 4)
        assertTrue(shownFragment() is PreferencesFragment)
        // Back pops only the profile tab's pushed fragment, leaving ProfileFragment shown.
        AppRunner.current.onBackPressed()
        AppRunner.settle()
        assertTrue(shownFragment() is ProfileFragment)
        // No activity in the app resolves the intent button1 starts, so AppRunner records it in
        // external; its URL must carry the pledge redirect action and a token.
        AppRunner.click(android.R.id.button1)
        assertTrue(AppRunner.external.last().dataString!!.startsWith(backend.baseUrl + "login-redirect?action=pledge&token="))
    }

    /**
     * Restarts the app holding a token whose access part has expired; the first request must
     * refresh it, giving a new access token while the backend drops the old refresh token and
     * holds the new one.
     */
    @Test
    fun expiredTokenIsRefreshedAndRequestRetried() {
        val email = newSupporter()
        AppRunner.signIn(email, PASSWORD)
        val expired = expiredToken(email)
        // keep = true keeps the expired token saved by expiredToken instead of resetting
        // preferences.
        AppRunner.start(keep = true)
        AppRunner.waitFor { AppRunner.current is MainActivity }
        val now = PrefUtils.getToken()!!
        assertNotEquals(expired.accessToken, now.accessToken)
        assertFalse(backend.refreshTokens.containsKey(expired.refreshToken))
        assertTrue(backend.refreshTokens.containsKey(now.refreshToken))
    }

    /**
     * A refresh token the backend does not hold makes the refresh fail, which must sign the user
     * out and show email entry.
     */
    @Test
    fun failedRefreshLogsOutToEmailEntry() {
        val email = newSupporter()
        AppRunner.signIn(email, PASSWORD)
        // Overwriting the refresh token after expiredToken has saved the session keeps the expired
        // access part but makes the refresh fail.
        PrefUtils.saveToken(expiredToken(email).apply { refreshToken = "used" })
        AppRunner.start(keep = true)
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
        assertFalse(PrefUtils.isAuthenticated())
        // A failed refresh ends the request at its 401: no retry follows the logout.
        PrefUtils.saveToken(expiredToken(email).apply { refreshToken = "used" })
        // blockingFirst on the raw API call yields the HTTP response, so its 401 code can be read
        // directly instead of through a screen.
        assertEquals(401, NetworkClient.apiService.getIdentity().blockingFirst().code())
    }

    /**
     * The device must be registered with the current instance's token as pnsHandle, registered
     * again after a token refresh, and an incoming push must be rebroadcast locally with its
     * message.
     */
    @Test
    fun deviceIsRegisteredAndPushesBroadcast() {
        val email = newSupporter()
        AppRunner.signIn(email, PASSWORD)
        val devices = backend.findByEmail(email)!!.devices
        val iid = FirebaseInstanceId.getInstance()
        AppRunner.waitFor { devices[iid.id]?.get("pnsHandle")?.asString == iid.token }
        // Deleting the instance id before onTokenRefresh means the second wait checks against
        // whatever id and token the instance gives after that.
        iid.deleteInstanceId()
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onTokenRefresh()
        AppRunner.waitFor { devices[iid.id]?.get("pnsHandle")?.asString == iid.token }

        // The receiver is registered before the message arrives, and local broadcasts are
        // delivered on the main looper, which waitFor keeps running.
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(AppRunner.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, IntentFilter(Const.Actions.ACTION_NOTIFICATION))
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage("sender", mapOf("message" to "New donation")))
        AppRunner.waitFor { received.isNotEmpty() }
        // single() also fails the test if the message was broadcast more than once.
        assertEquals("New donation", received.single().getStringExtra("message"))
    }

    // ---- helpers

    /** Registers a supporter through the app's API; activates it through its link unless told not to. */
    private fun newSupporter(verified: Boolean = true, facebook: String? = null): String {
        // Points the API clients at the backend, because this can run before any test has started
        // the app.
        AppRunner.connect()
        val email = "a${System.nanoTime()}@example.org"
        NetworkClient.apiService.registrations(Registration().apply {
            emailAddress = email; firstName = "Ann"; lastName = "Able"; includeNativeScheme = true
            // Exactly one of the Facebook token and the password is set on the registration.
            if (facebook != null) facebookAccessToken = facebook else password = PASSWORD
        }).blockingFirst()
        // Facebook-linked supporters are not activated here; for the rest, the activation code is
        // the last path segment of the most recent link the backend recorded.
        if (verified && facebook == null)
            NetworkClient.apiService.postActivation(Activation(backend.lastActivationLink!!.substringAfterLast('/'))).blockingFirst()
        return email
    }

    /** A token whose access part has already expired. */
    private fun expiredToken(email: String) = try {
        // An access lifetime of zero seconds makes the issued token expire at once; finally
        // restores 3600 even if the login fails, so later logins get ordinary tokens.
        backend.accessTokenSeconds = 0
        // The token is saved as the app's session before it is returned, so the next start uses
        // it.
        NetworkClient.login(email, PASSWORD).blockingFirst().also { PrefUtils.saveToken(it) }
    } finally {
        backend.accessTokenSeconds = 3600
    }

    /**
     * find throws instead of returning null when no shown view has the id, hence runCatching.
     */
    private fun shows(id: Int) = runCatching { AppRunner.find<View>(id) }.isSuccess

    /** Types a registered address on the email entry screen and waits for the sign-in form. */
    private fun enterEmail(email: String) {
        AppRunner.type(R.id.txt_email, email)
        AppRunner.click(R.id.btn_continue)
        // The reset-password button belongs to the sign-in form, so its presence marks that the
        // email step has moved on.
        AppRunner.waitFor { shows(R.id.btn_reset_password) }
    }

    /**
     * Ends on IntroduceActivity, the screen that tests reaching it reach after a first sign-in
     * through the screens.
     */
    private fun signInThroughScreens(email: String, password: String) {
        AppRunner.start()
        enterEmail(email)
        AppRunner.type(R.id.txt_password, password)
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is IntroduceActivity }
    }

    private fun tapItem(label: String) {
        // The label's parent is clicked because the row, not the text view, is expected to hold
        // the listener; check fails the test if that parent has no click listener.
        check((AppRunner.viewWithText(label).parent as View).performClick())
        AppRunner.settle()
    }

    private fun selectTab(tabs: TabLayout, i: Int) {
        // Settling after the selection lets the fragment changes it starts finish before the
        // caller checks them.
        tabs.getTabAt(i)!!.select()
        AppRunner.settle()
    }

    /**
     * The last visible fragment in the manager's list is taken as the one on top of the screen.
     */
    private fun shownFragment(): Fragment? =
            (AppRunner.current as AppCompatActivity).supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /** What Facebook's login screen hands the app on success: the current token, then the callback. */
    private fun facebookLogin(token: String) {
        // The token string becomes what the backend matches on; setting it as the SDK's current
        // token before the callback follows the order the real login screen uses.
        val access = AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", listOf("public_profile", "email"),
                null, null, null, null, null)
        AccessToken.setCurrentAccessToken(access)
        // The fragment's Facebook callback is a private field, read by reflection so the test can
        // call it without Facebook's login screen.
        val fragment = (AppRunner.current as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.authenticate_fragment)
        @Suppress("UNCHECKED_CAST")
        val callback = AuthenticateFragment::class.java.getDeclaredField("mFacebookCallback")
                .apply { isAccessible = true }.get(fragment) as FacebookCallback<LoginResult>
        callback.onSuccess(LoginResult(access, setOf("public_profile", "email"), emptySet()))
        AppRunner.settle()
    }

    /** Facebook's Graph API, which can't be reached here: the me request gets [facebookMe]. */
    @Implements(GraphRequest::class)
    class FacebookGraph {
        /**
         * Robolectric injects the shadowed GraphRequest here, giving access to its callback.
         */
        @RealObject lateinit var request: GraphRequest

        /**
         * Instead of a network call, builds a GraphResponse around facebookMe through its
         * non-public constructor and passes it straight to the request's callback on the calling
         * thread; no task is returned.
         */
        @Implementation
        fun executeAsync(): GraphRequestAsyncTask? {
            // Read per call, so the profile a test last assigned is what the me request receives.
            val me = facebookMe
            val response = GraphResponse::class.java.getDeclaredConstructor(GraphRequest::class.java,
                    HttpURLConnection::class.java, String::class.java, JSONObject::class.java)
                    .apply { isAccessible = true }.newInstance(request, null, me.toString(), me)
            request.callback.onCompleted(response)
            return null
        }
    }

    companion object {
        /**
         * The password newSupporter registers every supporter with, except those registered with a
         * Facebook token.
         */
        const val PASSWORD = "Passw0rd!"
        /** The Facebook profile the Graph API gives for the current token. */
        var facebookMe = JSONObject()
    }
}
