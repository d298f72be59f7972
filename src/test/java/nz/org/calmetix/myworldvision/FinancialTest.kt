/*
 * Drives the financial screens as the backend's supporter 1001. Each test signs in, opens a row of
 * the financial tab or the summary, and types and taps through payment methods, pledges and tax
 * receipts. It then checks what the screen shows and what the backend's JSON lists for that
 * supporter now hold. signIn deep-copies the supporter's methods and schedules, and restore puts
 * the copies back after each test. These lists live in the backend, which the tests share. The
 * last two tests call the model and database code directly, without the screens.
 */
package nz.org.calmetix.myworldvision

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.test.platform.app.InstrumentationRegistry
import backend.Supporter
import backend.obj
import backend.str
import com.google.gson.JsonObject
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import io.realm.RealmList
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.activity.MainActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.dialog.UIActionDialog
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.model.ScheduledPayment
import nz.org.calmetix.myworldvision.util.JsonUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Payment methods, cards, direct debits, pledges and tax receipts, as the known supporter 1001. */
@RunWith(RobolectricTestRunner::class)
class FinancialTest {
    /**
     * Looked up from the backend on every use, so it reflects what the app's requests have
     * changed.
     */
    private val known get() = AppRunner.backend!!.supporters.getValue(1001)
    /**
     * Methods and schedules as they stood when signIn ran; null when a test never signed in this
     * way, and then restore does nothing.
     */
    private var saved: Pair<List<JsonObject>, List<JsonObject>>? = null
    /**
     * The visible text of the current screen and any showing dialog, one line per view, recomputed
     * on each read.
     */
    private val screen get() = AppRunner.screenText()

    /** Signs in as the known supporter; the test's changes to its methods and schedules are undone after. */
    private fun signIn() {
        // Deep copies keep later edits to the same JsonObject instances out of the saved state.
        saved = known.methods.map { it.deepCopy() } to known.schedules.map { it.deepCopy() }
        AppRunner.signIn("known@example.org", "Passw0rd!")
        // Waiting for Child sponsorship as well makes sure the main screen's data has loaded, not
        // just the activity.
        AppRunner.waitFor { AppRunner.current is MainActivity && "Child sponsorship" in screen }
    }

    @After
    fun restore() {
        // Clears and refills the supporter's own list objects, so the backend keeps the same lists
        // with the saved contents.
        saved?.let { (methods, schedules) ->
            known.methods.clear(); known.methods += methods
            known.schedules.clear(); known.schedules += schedules
        }
    }

    private fun addCardToServer() {
        // Adds a second, non-preferred MasterCard with id 29001 straight to the server's list, so
        // the app sees it the next time it loads payment methods.
        known.methods += obj("id" to "29001", "_type" to "CreditCard", "isPreferred" to false, "holderName" to "K KNOWN",
                "cardName" to "MasterCard", "maskedNumber" to "555555......4444", "expiryMonth" to "12", "expiryYear" to "30")
    }

    private fun tab(index: Int) {
        (AppRunner.find<TabLayout>(android.R.id.tabs).getChildAt(0) as ViewGroup).getChildAt(index).performClick()
        AppRunner.settle()
    }

    /** Taps the financial tab's row [id] and waits for what it opens to show [text]. */
    private fun financial(id: Int, text: String) {
        // Index 3 is the financial tab.
        tab(3)
        AppRunner.click(id)
        AppRunner.waitFor { text in screen }
    }

    /** Taps the row (or button) showing [text]. */
    private fun tap(text: String) {
        var v: View = AppRunner.viewWithText(text)
        // Climbs from the text view to the nearest ancestor with a click listener; past the root
        // the cast to View throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        AppRunner.settle()
    }

    private fun addScreen(kind: String) {
        // button1 opens the dialog of payment method kinds, from which tap picks one by its label.
        AppRunner.click(android.R.id.button1)
        tap(kind)
        AppRunner.waitFor { AppRunner.current is DetailsActivity }
    }

    /**
     * find throws an AssertionError when no shown view has the id, which becomes false here.
     */
    private fun shown(id: Int) = try { AppRunner.find<View>(id); true } catch (e: AssertionError) { false }

    /**
     * The error text under the field, or null when the field shows none.
     */
    private fun error(layout: Int) = AppRunner.find<TextInputLayout>(layout).error?.toString()

    /**
     * Searches every schedule's pledges for the id; first throws if none holds it.
     */
    private fun pledge(id: String) = known.schedules.flatMap { it.getAsJsonArray("pledges").map { p -> p.asJsonObject } }.first { it.str("id") == id }

    /**
     * Two routes reach the payment methods list, the link in the financial payment row and the
     * payment methods row; each must list both methods and let the card form accept a valid Visa
     * number.
     */
    @Test
    fun paymentMethodsAreListedAndCardTypesReachAddCard() {
        signIn()
        val paths = listOf({ AppRunner.find<View>(R.id.financial_payment).findViewById<View>(R.id.txt_link).performClick() }, {
            AppRunner.click(android.R.id.home)
            tab(3)
            AppRunner.click(R.id.payment_methods)
        })
        // Each pass ends with back from the add-card screen, and the second route starts from
        // there with the home button.
        for (open in paths) {
            open()
            AppRunner.waitFor { "123456-*******-000" in screen }
            assertTrue("411111......1111" in screen)
            addScreen("Credit card")
            AppRunner.type(R.id.txt_card_number, "4111111111111111")
            assertNull(error(R.id.card_number_layout))
            AppRunner.current.onBackPressed()
            AppRunner.settle()
        }
    }

    /**
     * The Visa's detail must show holder, expiry, default state and its pledge; making the added
     * card default must fail while the server lacks it and succeed once it is back.
     */
    @Test
    fun paymentMethodDetailShowsPledgesAndBecomesDefault() {
        addCardToServer()
        signIn()
        financial(R.id.payment_methods, "555555......4444")
        tap("411111......1111")
        // The detail masks the number with asterisks where the list uses dots.
        AppRunner.waitFor { "411111******1111" in screen }
        assertTrue(listOf("K KNOWN", "08/29", "Default", "Child sponsorship").all { it in screen })
        AppRunner.click(android.R.id.home)
        tap("555555......4444")
        val card = known.methods.filter { it.str("id") == "29001" }
        // With the card gone from the server the set-default request fails, and the button must
        // stay for another try.
        known.methods -= card // the server refuses: it no longer has the card
        AppRunner.click(R.id.btn_make_default)
        assertTrue(shown(R.id.btn_make_default))
        known.methods += card
        AppRunner.click(R.id.btn_make_default)
        AppRunner.waitFor { shown(R.id.txt_default) }
        // Exactly one method on the server, the card 29001, is preferred afterwards.
        assertEquals(listOf("29001"), known.methods.filter { it.get("isPreferred").asBoolean }.map { it.str("id") })
    }

    /**
     * Removing a method with no pledges needs only a confirmation; removing the direct debit first
     * asks which method takes its pledges, and schedule 30002 must then name the chosen one.
     */
    @Test
    fun paymentMethodIsRemovedAndItsPledgesMoveToTheChosenOne() {
        addCardToServer()
        signIn()
        financial(R.id.payment_methods, "555555......4444")
        tap("555555......4444")
        AppRunner.click(R.id.btn_remove)
        tap("OK")
        AppRunner.waitFor { "555555......4444" !in screen && "123456-*******-000" in screen }
        assertTrue(known.methods.none { it.str("id") == "29001" })

        tap("123456-*******-000")
        AppRunner.click(R.id.btn_remove)
        // The chosen Visa is the method whose id, 20001, schedule 30002 must carry afterwards.
        tap("Visa 1111")
        AppRunner.waitFor { "123456-*******-000" !in screen && "411111......1111" in screen }
        assertTrue(known.methods.none { it.str("id") == "20002" })
        assertEquals("20001", known.schedules.first { it.str("id") == "30002" }.str("paymentMethodId"))
    }

    /**
     * A card whose expiry passes the form's own check must be refused by the payment gateway's
     * answer, then saved once the expiry is corrected.
     */
    @Test
    fun typedCardIsCheckedByTheGatewayAndSaved() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        addScreen("Credit card")
        AppRunner.type(R.id.txt_card_holder, "Kate Known")
        AppRunner.type(R.id.txt_card_number, "5555555555554444")
        AppRunner.type(R.id.txt_cvc_number, "123")
        // The field takes MMYY digits, so 1330 means month 13 of year 30.
        AppRunner.type(R.id.txt_expiry_date, "1330") // month 13 passes the app's check, not the gateway's
        assertTrue(AppRunner.find<View>(android.R.id.button1).isEnabled)
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { "Invalid expiry date" in screen }
        AppRunner.type(R.id.txt_expiry_date, "1230")
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { AppRunner.current is MainActivity && "555555......4444" in screen }
        // The server keeps the masked number and a two-digit expiry year.
        assertTrue(known.methods.any { it.str("maskedNumber") == "555555......4444" && it.str("expiryYear") == "30" })
    }

    /**
     * The scan icon is tapped by a touch on the field, and card.io's answer is fed back as the
     * activity result; the scanned four-digit year must show and be saved as two digits.
     */
    @Test
    @Config(instrumentedPackages = ["io.card.payment"]) // card.io's classes lack the stack map frames a JVM wants; instrumenting adds them
    fun scannedCardKeepsItsExpiryYear() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        addScreen("Credit card")
        val field = AppRunner.find<EditText>(R.id.txt_card_number)
        val icon = field.compoundDrawables[2].bounds
        // compoundDrawables[2] is the right-hand drawable, and the touch lands at its horizontal
        // centre, halfway down the field.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.width - icon.width() / 2f, field.height / 2f, 0))
        // card.io's scanner needs a camera (and does not load here): the result it hands back is given instead.
        val asked = shadowOf(AppRunner.current)
        // Both this record and the application's started-activity record are taken before settle
        // runs, so AppRunner does not try to open card.io.
        val scan = asked.nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, shadowOf(AppRunner.app).nextStartedActivity.component?.className)
        // CreditCard is given month 3 and year 2029, which the form must show as 03/29.
        asked.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                CreditCard("4012888888881881", 3, 2029, "123", null, "Sam Scan")))
        AppRunner.settle()
        assertEquals("03/29", AppRunner.find<EditText>(R.id.txt_expiry_date).text.toString())
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { AppRunner.current is MainActivity && "401288......1881" in screen }
        assertTrue(known.methods.any { it.str("maskedNumber") == "401288......1881" && it.str("expiryYear") == "29" })
    }

    /**
     * The account number is formatted as it is typed, and Add stays disabled until the terms are
     * accepted.
     */
    @Test
    fun directDebitIsAddedOnceTermsAreAccepted() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        addScreen("Direct debit")
        AppRunner.type(R.id.account_name, "Kate Known")
        AppRunner.type(R.id.account_number, "123456789012345")
        // 15 digits group as 2-4-7-2; the server later receives the 7-digit group as the account
        // number and the last group as the suffix.
        assertEquals("12-3456-7890123-45", AppRunner.find<EditText>(R.id.account_number).text.toString())
        assertFalse(AppRunner.find<View>(android.R.id.button1).isEnabled)
        AppRunner.click(R.id.btn_accept)
        assertTrue(AppRunner.find<View>(android.R.id.button1).isEnabled)
        AppRunner.click(android.R.id.button1)
        // The list shows the number with the first six digits and the suffix, the middle masked.
        AppRunner.waitFor { AppRunner.current is MainActivity && "123456-*******-45" in screen }
        assertTrue(known.methods.any { it.str("accountNumber") == "7890123" && it.str("accountSuffix") == "45" })
    }

    /**
     * The pledge list must show each of these names and amounts, and Give must open the pledge
     * page outside the app through the login redirect.
     */
    @Test
    fun pledgesAreListedAndGiveOpensThePledgePage() {
        signIn()
        financial(R.id.pledges, "Clean water for Malawi")
        assertTrue(listOf("Amina Otieno", "Child sponsorship", "$52", "$25").all { it in screen })
        AppRunner.click(R.id.btnGive)
        assertTrue(AppRunner.external.last().data.toString().contains("login-redirect?action=pledge"))
    }

    @Test
    fun pledgesWithoutAnyShowTheEmptyRowOnce() {
        // A supporter with no methods or schedules is made straight on the backend, taking and
        // advancing nextSupporterId.
        val s = Supporter(AppRunner.backend!!.nextSupporterId++, "none${System.nanoTime()}@example.org", "Passw0rd!", true)
        s.profile.addProperty("firstName", "Nell"); AppRunner.backend!!.supporters[s.id] = s
        AppRunner.signIn(s.email, "Passw0rd!")
        financial(R.id.pledges, "You have no pledges yet.")
        // The empty message must appear on exactly one line of the screen.
        assertEquals(1, screen.lines().count { it == "You have no pledges yet." })
    }

    /**
     * Saves the activity's state while the add-method dialog is open and builds a new activity
     * from it; the dialog fragment must be restored with it.
     */
    @Test
    fun addPaymentMethodChoiceOutlivesTheScreenBeingRecreated() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        AppRunner.click(android.R.id.button1)
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(AppRunner.current, it) }
        // The rebuilt activity is not on AppRunner's stack, so its fragments are checked directly.
        val again = Robolectric.buildActivity(AppRunner.current.javaClass, AppRunner.current.intent).setup(state).get() as FragmentActivity
        assertTrue(again.supportFragmentManager.fragments.any { it is UIActionDialog })
    }

    /**
     * The summary's pledge card opens a detail showing frequency, amount, the paying method and a
     * next due date twelve days ahead.
     */
    @Test
    fun pledgeDetailShowsFrequencyNextDueDateAndPayingMethod() {
        signIn()
        tap("Child sponsorship") // the summary's pledge card
        AppRunner.waitFor { "411111......1111" in screen }
        // The due date is midnight UTC twelve days from today, shown in the device's zone, so west
        // of UTC it reads one day earlier: in UTC-5, midnight UTC is 19:00 the previous day.
        val due = LocalDate.now(ZoneOffset.UTC).plusDays(12).atStartOfDay(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
        assertTrue(listOf("Monthly", "$52", due.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).all { it in screen })
        val icon = AppRunner.find<View>(R.id.payment_method).findViewById<ImageView>(R.id.img_icon)
        // PorterDuffColorFilter compares by colour and mode, so the icon must carry
        // color_debit_tint with MULTIPLY.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(AppRunner.app, R.color.color_debit_tint), PorterDuff.Mode.MULTIPLY), icon.colorFilter)
    }

    /**
     * The pledge for Amina Otieno moves to the direct debit through the method picker, and
     * schedule 30001 must then name method 20002.
     */
    @Test
    fun pledgeMovesToAnotherPaymentMethod() {
        signIn()
        financial(R.id.pledges, "Amina Otieno")
        tap("Amina Otieno")
        AppRunner.click(R.id.payment_method)
        tap("Direct debit 3456-000")
        AppRunner.click(R.id.btn_continue)
        AppRunner.waitFor { "123456-0123456-000" in screen }
        assertEquals("20002", known.schedules.first { it.str("id") == "30001" }.str("paymentMethodId"))
    }

    /**
     * A zero amount is refused and the form stays open; 30 is saved and shown, and pledge 40002 on
     * the server then holds 30.0.
     */
    @Test
    fun pledgeAmountIsChanged() {
        signIn()
        financial(R.id.pledges, "Clean water for Malawi")
        tap("Clean water for Malawi")
        AppRunner.click(R.id.payment_recur)
        AppRunner.waitFor { shown(R.id.change_amount) }
        AppRunner.type(R.id.txt_amount, "0")
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { "The amount must be more than zero." in screen }
        assertTrue(shown(R.id.change_amount))
        AppRunner.type(R.id.txt_amount, "30")
        AppRunner.click(android.R.id.button1)
        AppRunner.waitFor { shown(R.id.payment_recur) && "$30" in screen }
        // assertEquals on doubles needs a tolerance; 0.0 demands the exact value.
        assertEquals(30.0, pledge("40002").get("amount").asDouble, 0.0)
    }

    /**
     * Opens the first tax receipt as a PDF and shares it; the shared URI must come from the app's
     * FileProvider and lead to a file holding the receipt.
     */
    @Test
    fun taxReceiptOpensItsPdfAndSharesIt() {
        signIn()
        financial(R.id.tax_receipts, "March 2026")
        AppRunner.find<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        // The viewer counts as loaded once pdfView shows and the page indicator does not.
        AppRunner.waitFor { shown(R.id.pdfView) && !shown(R.id.page_indicator) }
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf")
        // Gives the package manager an app taking PDF sends; the app's share then lands in
        // external as a chooser whose EXTRA_INTENT holds the send.
        shadowOf(AppRunner.app.packageManager).addResolveInfoForIntent(share,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Send" } })
        AppRunner.click(android.R.id.button1)
        val uri = AppRunner.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("nz.org.calmetix.myworldvision.fileprovider", uri.authority)
        // A query with a null projection on a FileProvider URI gives the display name in column 0
        // and the size in column 1.
        AppRunner.app.contentResolver.query(uri, null, null, null, null)!!.use { // the provider finds the file
            assertTrue(it.moveToFirst())
            // ISO-8859-1 maps each byte to one char, so the text's length equals the byte count in
            // column 1.
            val pdf = File(AppRunner.app.getExternalFilesDir(null), it.getString(0)).readText(Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF-") && "Amina Otieno" in pdf && pdf.length.toLong() == it.getLong(1))
        }
    }

    /**
     * Each number must bring its own error, the security code length must follow the card type,
     * and Add must depend on a valid expiry and the holder name.
     */
    @Test
    fun cardChecksFollowTheCardTypes() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        addScreen("Credit card")
        AppRunner.type(R.id.txt_card_holder, "Kate Known")
        val numbers = mapOf("6011000000000004" to "This card type is not recognised", "30569309025904" to "Diners cards are not accepted",
                "411111111111111" to "Enter the full card number", "4111111111111112" to "This card number is not valid")
        for ((number, message) in numbers) {
            AppRunner.type(R.id.txt_card_number, number)
            // The number is the assertion's message, so a failure names it.
            assertEquals(number, message, error(R.id.card_number_layout))
        }
        AppRunner.type(R.id.txt_card_number, "378282246310005") // Amex: four-digit security code
        AppRunner.type(R.id.txt_cvc_number, "1234")
        assertNull(error(R.id.cvc_number_layout))
        AppRunner.type(R.id.txt_card_number, "4111111111111111") // Visa: three
        // The Visa field keeps three digits, so the fourth typed one is dropped.
        AppRunner.type(R.id.txt_cvc_number, "1234")
        assertEquals("123", AppRunner.find<EditText>(R.id.txt_cvc_number).text.toString())
        // Three digits are read as month then year and shown zero-padded with a slash, a date
        // already past.
        AppRunner.type(R.id.txt_expiry_date, "325")
        assertEquals("03/25", AppRunner.find<EditText>(R.id.txt_expiry_date).text.toString())
        assertEquals("This expiry date has passed or is not valid", error(R.id.expiry_date_layout))
        assertFalse(AppRunner.find<View>(android.R.id.button1).isEnabled)
        AppRunner.type(R.id.txt_expiry_date, "0140")
        assertTrue(AppRunner.find<View>(android.R.id.button1).isEnabled)
        // Clearing the holder name last shows that Add also depends on it, not only on the card
        // fields.
        AppRunner.type(R.id.txt_card_holder, "") // the name deleted last
        assertFalse(AppRunner.find<View>(android.R.id.button1).isEnabled)
    }

    /**
     * 14 digits leave a one-digit suffix and an error; of 17 typed digits the last is dropped, as
     * the suffix holds at most three.
     */
    @Test
    fun accountNumberTakesTheBankFormat() {
        signIn()
        financial(R.id.payment_methods, "411111......1111")
        addScreen("Direct debit")
        AppRunner.type(R.id.account_number, "12345678901234")
        assertEquals("12-3456-7890123-4", AppRunner.find<EditText>(R.id.account_number).text.toString())
        assertEquals("Enter the full account number", error(R.id.account_number_layout))
        AppRunner.type(R.id.account_number, "12345678901234567")
        assertEquals("12-3456-7890123-456", AppRunner.find<EditText>(R.id.account_number).text.toString())
        assertNull(error(R.id.account_number_layout))
    }

    /**
     * Checks the JSON each PatchData builder gives with the app's Gson: a null id leaves data out,
     * as Gson omits nulls by default, and the amount is written as a double.
     */
    @Test
    fun patchOperationsAsTheServerReadsThem() {
        val gson = JsonUtils.defaultGson
        assertEquals("""{"operation":"suspend","data":"20001"}""", gson.toJson(PatchData.makeRemovePaymentMethod("20001")))
        assertEquals("""{"operation":"suspend"}""", gson.toJson(PatchData.makeRemovePaymentMethod(null)))
        assertEquals("""{"operation":"setPreferred"}""", gson.toJson(PatchData.makeSetDefaultPaymentMethod()))
        assertEquals("""{"operation":"changePaymentMethod","data":"20002"}""", gson.toJson(PatchData.makeChangePaymentMethod("20002")))
        assertEquals("""{"operation":"changePledgeAmount","data":30.0}""", gson.toJson(PatchData.makeChangePledgeAmount(30.0)))
    }

    /**
     * Writes payment methods and a schedule straight to the database and checks the queries the
     * screens read from.
     */
    @Test
    fun databaseQueriesBehindTheScreens() {
        fun method(id: String, type: String) = PaymentMethod().apply { this.id = id; this.type = type }
        Database.savePaymentMethods(listOf(method("1", "CreditCard"), method("2", "CreditCard")), "CreditCard")
        Database.savePaymentMethods(listOf(method("3", "DirectDebit")), "DirectDebit")
        // Saving a type's list replaces that type's methods only: card 1 goes, debit 3 stays.
        Database.savePaymentMethods(listOf(method("2", "CreditCard")), "CreditCard") // card 1 went, the debit stays
        assertEquals(listOf("2"), Database.getCreditCards().map { it.id })
        // Returns every stored method except the given id.
        assertEquals(listOf("3"), Database.getPaymentMethodExcludes("2").map { it.id })
        Database.saveScheduledPayments(listOf(ScheduledPayment().apply {
            id = "s"; paymentMethod = method("3", "DirectDebit"); pledges = RealmList<Pledge>().apply { add(Pledge().apply { setId("p") }) }
        }))
        // Pledges are found through their schedule's payment method, so p belongs to method 3 and
        // method 2 has none.
        assertEquals(listOf("p"), Database.getPledgesByPaymentId("3").map { it.getId() })
        assertTrue(Database.getPledgesByPaymentId("2").isEmpty())
        assertEquals("3", Database.getPledgeById("p")?.scheduledPayment?.paymentMethod?.id)
        Database.setDefaultPaymentMethod("2")
        assertEquals(true, Database.getPaymentMethodById("2")?.isPreferred)
    }
}
