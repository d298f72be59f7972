/*
 * Checks the app's start paths through AppRunner: email entry when signed out, the main screen for
 * a stored session, a used activation link moving on to sign-in, and a new address signing up to
 * the thank-you screen and resending its activation link.
 */
package nz.org.calmetix.myworldvision

import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.activity.MainActivity
import nz.org.calmetix.myworldvision.activity.ThankYouActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun signedOutStartShowsEmailEntry() {
        val activity = AppRunner.start()
        assertTrue(activity is AuthenticateActivity)
        AppRunner.find<android.widget.EditText>(R.id.txt_email)
    }

    @Test
    fun signedInStartOpensMainScreen() {
        AppRunner.signIn("known@example.org", "Passw0rd!")
        AppRunner.waitFor { AppRunner.current is MainActivity }
    }

    @Test
    fun usedActivationLinkMovesOnToSignIn() {
        // An activation link the backend does not accept must still end on the sign-in screen.
        AppRunner.start("myworldvision://activation/used-token")
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
    }

    @Test
    fun newSupporterSignsUpAndResendsActivation() {
        AppRunner.start()
        val email = "new${System.nanoTime()}@example.org"
        AppRunner.type(R.id.txt_email, email)
        AppRunner.click(R.id.btn_continue)
        // An unknown address leads to the sign-up form, whose first-name field appears only after
        // the server answers, so it is polled.
        AppRunner.waitFor { runCatching { AppRunner.find<android.view.View>(R.id.txt_first_name) }.isSuccess }
        AppRunner.type(R.id.txt_first_name, "Nina")
        AppRunner.type(R.id.txt_last_name, "New")
        AppRunner.type(R.id.txt_password, "Passw0rd!")
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { AppRunner.current is ThankYouActivity }
        // The new supporter must exist on the server and stay unverified until its link is used.
        assertTrue(AppRunner.backend!!.supporters.values.any { it.email == email && !it.verified })
        val sent = AppRunner.backend!!.lastActivationLink
        AppRunner.click(R.id.btn_resend)
        // Resend must leave the backend with a link different from the first.
        AppRunner.waitFor { AppRunner.backend!!.lastActivationLink != sent }
    }
}
