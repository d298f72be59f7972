/*
 * Drives the summary, support and profile tabs of the app under Robolectric, checking what they
 * show and what they change on the backend, in the app's Database and in PrefUtils. Most tests
 * make a fresh supporter with supporter, shaping it in a setup block before it is stored, sign in,
 * pick a tab with tab and wait for the expected fragment or screen text. The two summary tests and
 * the support test sign in as a supporter already on the backend instead. The Facebook tests set
 * up a Facebook sign-in by hand and answer the SDK's login request themselves, through reflection
 * into SDK classes, so that no Facebook server or login screen is needed.
 */
package nz.org.calmetix.myworldvision

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import backend.Supporter
import backend.obj
import backend.str
import backend.strings
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.activity.MainActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.financial.PaymentMethodsFragment
import nz.org.calmetix.myworldvision.fragment.financial.PledgesFragment
import nz.org.calmetix.myworldvision.fragment.financial.TaxReceiptsFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.StartFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.profile.AddressDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.NotificationFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferenceChildFragment
import nz.org.calmetix.myworldvision.fragment.profile.PreferencesFragment
import nz.org.calmetix.myworldvision.fragment.profile.ProfileDetailsFragment
import nz.org.calmetix.myworldvision.fragment.profile.SecurityDetailsFragment
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The summary, support and profile tabs, each job from the signed-in start. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabsTest {
    /**
     * Read again on each use, so a test always sees the current backend and the current screen
     * text.
     */
    private val backend get() = AppRunner.backend!!
    private val screen get() = AppRunner.screenText()

    /** A new supporter on the backend, so that jobs that change one leave the known ones alone. */
    private fun supporter(password: String? = "Passw0rd!", setup: Supporter.() -> Unit = {}): Supporter {
        // AppRunner.connect runs before the backend is read; setup runs on the new supporter
        // before it is stored, so the backend never holds a half-built one.
        AppRunner.connect()
        return Supporter(backend.nextSupporterId++, "tabs${System.nanoTime()}@example.org", password, true).apply {
            profile.addProperty("firstName", "Pat"); profile.addProperty("lastName", "Tabs")
            setup(); backend.supporters[id] = this
        }
    }

    /**
     * The non-null assertion throws for supporters made without a password; those are signed in
     * another way.
     */
    private fun signIn(s: Supporter) = AppRunner.signIn(s.email, s.password!!)

    private fun tab(position: Int) {
        AppRunner.current.findViewById<TabLayout>(android.R.id.tabs).getTabAt(position)!!.select(); AppRunner.settle()
    }

    /**
     * Reified so the is-check works on T; it waits until the current activity shows a visible
     * fragment of that type, and an activity without support fragments just keeps the wait going.
     */
    private inline fun <reified T : Fragment> waitForScreen() = AppRunner.waitFor {
        (AppRunner.current as? FragmentActivity)?.supportFragmentManager?.fragments?.any { it is T && it.isVisible } == true
    }

    private fun text(id: Int) = AppRunner.find<TextView>(id).text.toString()

    private fun back() = AppRunner.click(android.R.id.home)

    private fun pressBack() { AppRunner.current.onBackPressed(); AppRunner.settle() }

    /** Taps the list row that shows [label]. */
    private fun tapRow(label: String) { (AppRunner.viewWithText(label).parent as View).performClick(); AppRunner.settle() }

    private fun list() = AppRunner.find<RecyclerView>(R.id.recycler_view)

    @Test
    fun summaryGreetsShowsPledgesAndOpensTheirScreens() {
        AppRunner.signIn("known@example.org", "Passw0rd!")
        AppRunner.waitFor { "Clean water for Malawi" in screen }
        assertTrue("Hi Kate" in screen && "Child sponsorship" in screen)
        // The summary's fetch also stores the pledges in the local Database, in backend order.
        assertEquals(listOf("40001", "40002"), Database.pledges.map { it.getId() })
        AppRunner.click(R.id.view_all)
        waitForScreen<PledgesFragment>()
        pressBack()
        // Both financial sections use the txt_link id, so each lookup starts from its own section.
        AppRunner.current.findViewById<View>(R.id.financial_tax).findViewById<View>(R.id.txt_link).performClick()
        waitForScreen<TaxReceiptsFragment>()
        pressBack()
        AppRunner.current.findViewById<View>(R.id.financial_payment).findViewById<View>(R.id.txt_link).performClick()
        waitForScreen<PaymentMethodsFragment>()
        pressBack()
        AppRunner.click(R.id.btnPromo)
        waitForScreen<StartFundraisingFragment>()
    }

    @Test
    fun summaryShowsTwoPledgesAtMostAndOffersGivingWithoutAny() {
        // One monthly schedule holds three pledges named Gift 1 to Gift 3.
        signIn(supporter {
            schedules += obj("id" to "s$id", "frequency" to "Monthly",
                    "pledges" to (1..3).map { obj("_type" to "ProjectPledge", "id" to "$id$it", "name" to "Gift $it", "amount" to 5.0) })
        })
        // The summary shows at most two pledges, so Gift 2 appears and Gift 3 does not, while all
        // three are stored.
        AppRunner.waitFor { "Gift 2" in screen }
        assertFalse("Gift 3" in screen)
        assertEquals(3, Database.pledges.size)

        signIn(supporter())
        // A supporter with no pledges gets the has_no_pledges view and a give button.
        AppRunner.waitFor { AppRunner.current.findViewById<View>(R.id.has_no_pledges).isShown }
        AppRunner.click(R.id.btnGive)
        // single() also checks that exactly one external intent was sent: a sign-in redirect
        // carrying a token.
        assertTrue(AppRunner.external.single().dataString!!.contains("login-redirect?action=pledge&token="))
    }

    @Test
    fun supportListsFaqsAndOpensChatByItselfOnTheFirstVisitOnly() {
        AppRunner.signIn("known@example.org", "Passw0rd!")
        val chat = AppRunner.app.getString(R.string.hubspot_chat_url)
        tab(1)
        AppRunner.waitFor { "Where does my money go?" in screen }
        // The first visit to the support tab opens the chat by itself, and nothing else.
        assertEquals(listOf(chat), AppRunner.external.map { it.dataString })
        tapRow("Where does my money go?")
        // Adapter position 4 is a FAQ whose link opens the projects help page.
        list().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        AppRunner.click(R.id.btn_chat)
        // The order seen outside the app is: the automatic chat, the help page, a sign-in redirect
        // for the FAQ, then the chat from the button.
        assertEquals(listOf(chat, backend.baseUrl + "help/faq-projects"), AppRunner.external.take(2).map { it.dataString })
        assertTrue(AppRunner.external[2].dataString!!.contains("login-redirect?action=faq&token="))
        assertEquals(chat, AppRunner.external[3].dataString)

        // The restart begins a fresh external list, so an empty list means the chat did not open
        // itself again.
        AppRunner.start(keep = true)
        tab(1)
        AppRunner.waitFor { "Where does my money go?" in screen }
        assertTrue(AppRunner.external.isEmpty())
    }

    @Test
    fun notificationsAreFetchedCountedAndListed() {
        // One notification has a createdDate and one has none.
        signIn(supporter {
            notifications += obj("id" to "n$id", "_type" to "TaxReceipt", "message" to "Your receipt is ready.",
                    "createdDate" to "2026-01-05T12:00:00Z")
            notifications += obj("id" to "m$id", "_type" to "News", "message" to "Thank you for giving.")
        })
        tab(4)
        val row = AppRunner.find<View>(R.id.notifications)
        // The row is enabled only once notifications exist, and shows their count, here 2.
        AppRunner.waitFor { row.isEnabled && row.findViewById<TextView>(R.id.txt_option).text.toString() == "2" }
        AppRunner.click(R.id.notifications)
        waitForScreen<NotificationFragment>()
        AppRunner.waitFor { "Your receipt is ready." in screen && "Thank you for giving." in screen }
        // The date is shown as day, short month name and year.
        assertTrue("5 Jan 2026" in screen)
    }

    @Test
    fun personalDetailsAreEditedSavedAndShown() {
        val s = supporter {
            profile.addProperty("dateOfBirth", "01/02/1990")
            // Only the national number is shown in the phone field, as the assertion below checks.
            profile.add("phone", obj("countryCode" to "+64", "areaCode" to "21", "nationalNumber" to "5550000"))
        }
        signIn(s)
        tab(4)
        AppRunner.click(R.id.details)
        waitForScreen<ProfileDetailsFragment>()
        assertEquals(listOf("Pat", "01/02/1990", "5550000"), listOf(R.id.txt_first_name, R.id.txt_date_of_birth, R.id.txt_phone_number).map { text(it) })
        AppRunner.type(R.id.txt_first_name, "Patricia")
        AppRunner.click(android.R.id.button1)
        // Saving updates both the backend profile and the user cached in PrefUtils.
        AppRunner.waitFor { s.profile.str("firstName") == "Patricia" && PrefUtils.getUser()?.firstName == "Patricia" }
        back()
        // The profile tab shows first and last name joined, so the new first name appears after
        // going back.
        AppRunner.waitFor { text(R.id.txt_profile) == "Patricia Tabs" }
    }

    @Test
    fun dateOfBirthBefore1970IsOfferedAsItIs() {
        signIn(supporter { profile.addProperty("dateOfBirth", "14/02/1955") })
        tab(4)
        AppRunner.click(R.id.details)
        waitForScreen<ProfileDetailsFragment>()
        AppRunner.click(R.id.txt_date_of_birth)
        // Confirming the picker unchanged must keep a birth date before 1970, which has a negative
        // epoch time.
        AppRunner.click(android.R.id.button1)
        assertEquals("14/02/1955", text(R.id.txt_date_of_birth))
    }

    @Test
    fun addressIsShownChangedThroughTheLookupAndSaved() {
        Database.dropAllTables() // as installed: no countries stored yet
        val s = supporter { address = obj("line1" to "5 Test Road", "city" to "Nelson", "countryCode" to "NZL", "postCode" to "7010") }
        signIn(s)
        tab(4)
        AppRunner.click(R.id.addresses)
        waitForScreen<AddressDetailsFragment>()
        AppRunner.waitFor { text(R.id.txt_street) == "5 Test Road" }
        // The fields stay read-only until editing starts with the positive button.
        assertFalse(AppRunner.find<View>(R.id.txt_street).isEnabled)
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { AppRunner.current.findViewById<View>(R.id.footer).isShown }
        AppRunner.click(R.id.footer)
        AppRunner.waitFor { AppRunner.current is DetailsActivity }
        AppRunner.type(R.id.txt_address, "Queen")
        // A lookup list with no results still has two rows, so 4 means two matches for "Queen".
        AppRunner.waitFor { list().adapter!!.itemCount == 4 }
        AppRunner.type(R.id.txt_address, "Qu") // fewer than three characters: no results
        AppRunner.waitFor { list().adapter!!.itemCount == 2 }
        AppRunner.type(R.id.txt_address, "15 Queen")
        AppRunner.waitFor { "15 Queen Street, Auckland Central, Auckland 1010" in screen }
        tapRow("15 Queen Street, Auckland Central, Auckland 1010")
        // Picking a result returns to MainActivity and fills the street from the fetched address.
        AppRunner.waitFor { AppRunner.current is MainActivity && text(R.id.txt_street) == "15 Queen Street" }
        AppRunner.waitFor { AppRunner.find<View>(android.R.id.button1).isEnabled }
        AppRunner.click(android.R.id.button1)
        // After saving, the backend holds the new street and the field is read-only again.
        AppRunner.waitFor { s.address?.str("line1") == "15 Queen Street" && !AppRunner.find<View>(R.id.txt_street).isEnabled }
        // The city comes from the fetched address, not from the lookup label.
        assertEquals("Auckland", text(R.id.txt_city))
    }

    @Test
    fun addressIsTypedInWhenTheLookupFindsNone() {
        val s = supporter()
        signIn(s)
        tab(4)
        AppRunner.click(R.id.addresses)
        AppRunner.waitFor { AppRunner.current is DetailsActivity } // no address yet: the lookup opens by itself
        list().findViewHolderForAdapterPosition(1)!!.itemView.performClick() // the footer
        AppRunner.waitFor { AppRunner.current is MainActivity }
        AppRunner.type(R.id.txt_street, "3 Hill Lane")
        AppRunner.type(R.id.txt_city, "Picton")
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { s.address?.str("line1") == "3 Hill Lane" }
        // The typed address is saved with the country code NZL, though none was entered.
        assertEquals("NZL", s.address?.str("countryCode"))
    }

    @Test
    fun lookupStaysOpenWhenThePickedAddressCannotBeFetched() {
        signIn(supporter())
        tab(4)
        AppRunner.click(R.id.addresses)
        AppRunner.waitFor { AppRunner.current is DetailsActivity }
        AppRunner.type(R.id.txt_address, "15 Queen")
        AppRunner.waitFor { "15 Queen Street, Auckland Central, Auckland 1010" in screen }
        // The address book is shared by later tests, so its entries are copied and put back in
        // finally.
        val book = backend.ref.getAsJsonArray("addressBook")
        val saved = book.deepCopy()
        while (book.size() > 0) book.remove(0) // the server no longer finds it
        try {
            tapRow("15 Queen Street, Auckland Central, Auckland 1010")
            AppRunner.waitFor { "Address not found." in screen }
            // When the picked address cannot be fetched, the lookup stays open with a message.
            assertTrue(AppRunner.current is DetailsActivity)
        } finally {
            book.addAll(saved)
        }
    }

    @Test
    fun passwordIsChangedWithTheOldOne() {
        val s = supporter()
        signIn(s)
        tab(4)
        AppRunner.click(R.id.security)
        waitForScreen<SecurityDetailsFragment>()
        AppRunner.waitFor { "Change password" in screen }
        AppRunner.click(R.id.password)
        AppRunner.waitFor { AppRunner.current is DetailsActivity }
        AppRunner.type(R.id.txt_old_password, "Wrong0ne!")
        AppRunner.type(R.id.txt_new_password, "Newpass1!")
        AppRunner.click(android.R.id.button1)
        // A wrong current password is refused and the screen stays open for another try.
        AppRunner.waitFor { "The current password is incorrect." in screen }
        AppRunner.type(R.id.txt_old_password, "Passw0rd!")
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { AppRunner.current is MainActivity }
        // The new password is stored on the backend supporter.
        assertEquals("Newpass1!", s.password)
    }

    @Test
    fun facebookSupporterSetsAPasswordBeforeDisconnectingAndConnectsAgain() {
        // This supporter signs in only with Facebook, so the password sign-in helper cannot be
        // used.
        val s = supporter(password = null) { facebookToken = "fb-$id" }
        AppRunner.connect()
        // Signs in by hand: the token from the Facebook endpoint and the fetched user are saved in
        // PrefUtils, and the SDK's current token is set, before the app starts.
        PrefUtils.resetPreferences()
        PrefUtils.saveToken(NetworkClient.connectWithFacebook(s.facebookToken).blockingFirst())
        PrefUtils.saveUser(NetworkClient.apiService.getSupporterById(s.id).blockingFirst().body())
        AccessToken.setCurrentAccessToken(facebookToken(s.facebookToken!!))
        try {
            AppRunner.start(keep = true)
            tab(4)
            AppRunner.click(R.id.security)
            waitForScreen<SecurityDetailsFragment>()
            AppRunner.waitFor { "Set password" in screen && text(R.id.txt_connect) == "Disconnect" }
            AppRunner.click(R.id.facebook) // refused without a password: set one first
            // Dismisses the dialog, which leads to the set-password screen.
            AppRunner.viewWithText(AppRunner.app.getString(R.string.button_ok)).performClick()
            AppRunner.waitFor { AppRunner.current is DetailsActivity }
            AppRunner.type(R.id.txt_password, "Passw0rd!")
            AppRunner.click(R.id.btn_continue)
            AppRunner.waitFor { AppRunner.current is MainActivity && "Change password" in screen }
            assertEquals("Passw0rd!", s.password)

            // With a password set, disconnecting is allowed and clears the token on the backend.
            AppRunner.click(R.id.facebook)
            AppRunner.waitFor { s.facebookToken == null && text(R.id.txt_connect) == "Connect" }
            facebookLogin(R.id.facebook, "fb-new-${s.id}")
            AppRunner.waitFor { s.facebookToken == "fb-new-${s.id}" && text(R.id.txt_connect) == "Disconnect" }
            back() // leaving the screen ends its watch on the Facebook login
        } finally {
            // Clears the SDK's current token so later tests do not start signed in to Facebook.
            AccessToken.setCurrentAccessToken(null)
        }
    }

    @Test
    fun facebookRowIsFreedWhenTheServerRefuses() {
        val taken = supporter { facebookToken = "fb-taken-$id" }
        val s = supporter()
        signIn(s)
        try {
            tab(4)
            AppRunner.click(R.id.security)
            waitForScreen<SecurityDetailsFragment>()
            AppRunner.waitFor { "Change password" in screen && text(R.id.txt_connect) == "Connect" }
            // Connecting with a token another supporter holds is refused; the row must be enabled
            // again afterwards.
            facebookLogin(R.id.facebook, taken.facebookToken!!) // a login of another account's
            AppRunner.waitFor { "This Facebook login belongs to another account." in screen }
            assertTrue(AppRunner.find<View>(R.id.facebook).isEnabled)
            // With no password the backend refuses to disconnect, and the row must again be
            // enabled afterwards.
            s.password = null // the server now refuses to disconnect
            AppRunner.click(R.id.facebook)
            AppRunner.waitFor { "Set a password before disconnecting Facebook." in screen }
            assertTrue(AppRunner.find<View>(R.id.facebook).isEnabled)
            back()
        } finally {
            AccessToken.setCurrentAccessToken(null)
        }
    }

    private fun facebookToken(token: String): AccessToken {
        // The profile the SDK fetches after a login, kept so that it asks no server.
        Class.forName("com.facebook.internal.ProfileInformationCache").getDeclaredMethod("putProfileInformation",
                String::class.java, JSONObject::class.java).apply { isAccessible = true }.invoke(null, token, JSONObject("{\"id\":\"fb-user\"}"))
        // Builds the SDK token for user "fb-user" with the public_profile and email permissions,
        // leaving the remaining arguments null.
        return AccessToken(token, FacebookSdk.getApplicationId(), "fb-user", listOf("public_profile", "email"), null, null, null, null, null)
    }

    /**
     * Taps [id] and ends the Facebook login it starts as Facebook would, signed in with [token]: the
     * login screen (Facebook's own) is not run, its result goes back to the app.
     */
    private fun facebookLogin(id: Int, token: String) {
        AppRunner.find<View>(id).performClick()
        val main = shadowOf(AppRunner.current)
        var login: Intent? = null
        // Runs the main looper 50 ms at a time, up to 100 times, until the activity starts the
        // login for a result.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            login = main.nextStartedActivityForResult?.intent ?: continue
            // Also takes the same start off the application's list of started activities.
            shadowOf(AppRunner.app).nextStartedActivity
            break
        }
        // login is null here if no login was started within the loop, and the assertion then
        // throws.
        val request = login!!.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // Builds the SDK's own success result for the request through its private factory, so the
        // app receives what a finished login sends back.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, facebookToken(token)) as Parcelable
        main.receiveResult(login, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        AppRunner.settle()
    }

    @Test
    fun preferencesShowTheChoiceAndSendTheChange() {
        // Cause 2 and location 4 show ticked as "Clean water" and "Middle East and Europe".
        val s = supporter { interests = obj("causeIds" to listOf("2"), "locationIds" to listOf("4")) }
        signIn(s)
        tab(4)
        // With no notifications the notifications row is disabled.
        AppRunner.waitFor { !AppRunner.find<View>(R.id.notifications).isEnabled } // none to open
        AppRunner.click(R.id.preferences)
        waitForScreen<PreferencesFragment>()
        AppRunner.click(R.id.interests)
        waitForScreen<PreferenceChildFragment>()
        AppRunner.waitFor { "Causes you care about" in screen }
        assertEquals(listOf("Clean water"), ticked())
        tapRow("Education")
        back()
        AppRunner.click(R.id.regions)
        AppRunner.waitFor { "Regions you care about" in screen }
        assertEquals(listOf("Middle East and Europe"), ticked())
        tapRow("Pacific")
        back()
        // Ticking Education adds cause 3 and ticking Pacific adds location 1; the change reaches
        // the backend after leaving the screens.
        AppRunner.waitFor { s.interests.strings("causeIds").sorted() == listOf("2", "3") && s.interests.strings("locationIds").sorted() == listOf("1", "4") }
    }

    /**
     * A row counts as ticked when its img_arrow is visible; only the rows currently laid out are
     * read.
     */
    private fun ticked() = (0 until list().childCount).map { list().getChildAt(it) }
            .filter { it.findViewById<View>(R.id.img_arrow)?.visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.txt_label).text.toString() }

    @Test
    fun signOutRemovesTheDeviceAndClearsTheApp() {
        val s = supporter { notifications += obj("id" to "n$id", "_type" to "News", "message" to "Hello.") }
        signIn(s)
        tab(4)
        // Signing in registers a device on the backend and stores the notification locally.
        AppRunner.waitFor { s.devices.isNotEmpty() && Database.getNotifications().size == 1 }
        AppRunner.click(R.id.sign_out)
        AppRunner.viewWithText(AppRunner.app.getString(R.string.button_yes)).performClick()
        AppRunner.waitFor { AppRunner.current is AuthenticateActivity }
        // find throws if the email field is absent, so this confirms the sign-in screen is
        // showing.
        AppRunner.find<TextView>(R.id.txt_email)
        // Signing out removes the device from the backend and the notifications from the local
        // Database.
        assertTrue(s.devices.isEmpty() && Database.getNotifications().isEmpty())
        assertFalse(PrefUtils.isAuthenticated())
    }
}
