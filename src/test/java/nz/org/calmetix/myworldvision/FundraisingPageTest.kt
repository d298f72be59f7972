package nz.org.calmetix.myworldvision

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.view.ViewTreeObserver
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import backend.Page
import backend.Supporter
import backend.campaign
import backend.obj
import backend.today
import nz.org.calmetix.myworldvision.AppRunner.click
import nz.org.calmetix.myworldvision.AppRunner.find
import nz.org.calmetix.myworldvision.AppRunner.screenText
import nz.org.calmetix.myworldvision.AppRunner.settle
import nz.org.calmetix.myworldvision.AppRunner.type
import nz.org.calmetix.myworldvision.AppRunner.viewWithText
import nz.org.calmetix.myworldvision.AppRunner.waitFor
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.activity.MainActivity
import nz.org.calmetix.myworldvision.fragment.fundraise.FundraisingCauseFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.FundraisingCreatePageFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.FundraisingInviteShareFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.FundraisingLinkPageFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.MyFundraisingDetailFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.MyFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.StartFundraisingFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.TeamsManagementFragment
import nz.org.calmetix.myworldvision.fragment.main.FundraiseFragment
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.util.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.format.DateTimeFormatter

/** Fundraising pages and posts: each job from the fundraise tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FundraisingPageTest {
    /**
     * Read afresh from AppRunner on every use, and throws if AppRunner has no backend running.
     */
    private val backend get() = AppRunner.backend!!

    /**
     * Takes the last visible fragment of the current activity, or null when none is visible, so a
     * wait on it simply keeps waiting. The cast throws if the current activity is not a
     * FragmentActivity.
     */
    private fun shown(): Fragment? = (AppRunner.current as FragmentActivity).supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /**
     * Reified so the `is T` check works at run time; blocks until the topmost visible fragment is
     * of type T.
     */
    private inline fun <reified T : Fragment> waitShown() = waitFor { shown() is T }

    /** A supporter of their own, for jobs that change pages. */
    private fun newSupporter(): String {
        // The nanoTime suffix makes each email unique within a run. The password matches the one
        // fundraiseTab signs in with.
        val s = Supporter(backend.nextSupporterId++, "page${System.nanoTime()}@example.org", "Passw0rd!", true)
        s.profile.addProperty("firstName", "Pat"); s.profile.addProperty("lastName", "Page")
        // Stored under its id so later findByEmail lookups in the tests can reach it.
        backend.supporters[s.id] = s
        return s.email
    }

    /** A 40HOUR page of [email]'s, its cover a campaign image or, when [ownCover], an image of their own. */
    private fun addPage(email: String, ownCover: Boolean = false) = Page(backend.nextId(), backend.findByEmail(email)!!.id, "40HOUR", "Individual", null, "2025-01-01T00:00:00Z").apply {
        // The 300 goal is what aPageWithoutDeadline... expects to see as "raised of $300.00".
        fields.addProperty("goal", 300.0)
        fields.addProperty("missionStatement", "Going without for 40 hours.")
        // Midnight of a day 30 days ahead. After the page is saved in the settings test, the same
        // day is expected back as 23:59:59.
        fields.addProperty("deadline", "${today().plusDays(30)}T00:00:00.000Z")
        fields.addProperty("coverImageUrl", "${backend.baseUrl}images/" + if (ownCover) "own.png" else "stock-40hour-2.png")
        // Stored before the page is returned, so it exists before sign-in. The returned Page lets
        // tests inspect its fields and posts afterwards.
        backend.pages[id] = this
    }

    /**
     * The default supporter already has a 40 Hour Challenge page with $362.50 raised, which
     * several tests rely on.
     */
    private fun fundraiseTab(email: String = "known@example.org") {
        AppRunner.signIn(email, "Passw0rd!")
        // Tab index 2 is taken as the fundraise tab; `!!` fails if there are fewer than three
        // tabs.
        find<TabLayout>(android.R.id.tabs).getTabAt(2)!!.select()
        waitShown<FundraiseFragment>()
    }

    /**
     * Whichever list carries this id on the current screen: pages, donations or posts.
     */
    private fun rows() = find<RecyclerView>(R.id.recycler_view)

    /** The first of my pages, opened from the fundraise tab. */
    private fun openPage(email: String = "known@example.org") {
        fundraiseTab(email)
        click(R.id.my_fundraising)
        // The fragment shows before its list loads, so the wait is for a " raised" row; clicking
        // child 0 any earlier would find no row.
        waitFor { shown() is MyFundraisingFragment && screenText().contains(" raised") }
        rows().getChildAt(0).performClick()
        waitShown<MyFundraisingDetailFragment>()
        settle()
    }

    /** Answers the system's image chooser the app started with a picture in its cache. */
    private fun pickImage() {
        // A unique file name in the app's cache, holding an 8×8 PNG, gives the app a real image to
        // read.
        val file = File(AppRunner.app.cacheDir, "pick${System.nanoTime()}.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The most recent content request the app made; this throws if the app never started an
        // image chooser.
        val asked = AppRunner.external.last { it.action == Intent.ACTION_GET_CONTENT }
        // Delivers RESULT_OK with the file's URI to the current activity, as if the chooser had
        // returned it.
        shadowOf(AppRunner.current).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** Scrolls the page to its end; scroll listeners hear of it as on the next drawn frame, which Robolectric skips. */
    private fun scrollToEnd() {
        find<NestedScrollView>(R.id.scrollView).run {
            fullScroll(View.FOCUS_DOWN)
            // Calls the non-public dispatchOnScrollChanged through reflection, so scroll listeners
            // on the view tree fire at once instead of waiting for a frame.
            ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(viewTreeObserver)
        }
        settle()
    }

    /**
     * For views found directly rather than by id, such as popup menu items and dialog buttons.
     */
    private fun tap(v: View) { v.performClick(); settle() }

    /** Runs [block] with the backend stand-in down, as on a lost connection; it comes back with its data file's data. */
    private fun offline(block: () -> Unit) {
        // Takes the port from the base URL: one ending in ":8080/" loses its slash and gives 8080.
        val port = backend.baseUrl.trimEnd('/').substringAfterLast(':').toInt()
        backend.stop()
        // Restarts on the same port even when the block throws, so later steps and tests can reach
        // the backend again.
        try { block() } finally { backend.start(port) }
    }

    private fun back() { AppRunner.current.onBackPressed(); settle() }

    @Test
    fun fundraiseTabRowsLoadAndOpenTheirScreens() {
        fundraiseTab()
        click(R.id.my_fundraising)
        waitShown<MyFundraisingFragment>()
        // The known supporter's page row shows its cause name and amount raised.
        assertTrue(screenText().contains("40 Hour Challenge\n$362.50 raised"))
        back()
        waitShown<FundraiseFragment>()
        // After coming back, the row must still be enabled and able to open its screen again.
        assertTrue(find<View>(R.id.my_fundraising).isEnabled)
        click(R.id.manage_teams)
        waitShown<TeamsManagementFragment>()
        back()
        click(R.id.start_fundraising)
        waitShown<StartFundraisingFragment>()
    }

    @Test
    fun fundraiseTabRowsOpenTheirScreensWhenTheRequestFails() {
        fundraiseTab()
        offline {
            // With the backend down, each row must still open its screen rather than stop on the
            // failed request.
            click(R.id.my_fundraising)
            waitShown<MyFundraisingFragment>()
            back()
            waitShown<FundraiseFragment>()
            click(R.id.manage_teams)
            waitShown<TeamsManagementFragment>()
        }
    }

    @Test
    fun startingAPageForACauseAlreadyFundraisedForLeadsToThatPage() {
        fundraiseTab()
        click(R.id.start_fundraising)
        // Fundraiser, then individual, is the path to the cause chooser.
        click(R.id.btn_fundraiser)
        click(R.id.btn_individual)
        waitShown<FundraisingCauseFragment>()
        val spinner = find<android.widget.Spinner>(R.id.cause_spinner)
        // Checks the causes and their order; the tests that follow use index 1 as Water Walk.
        assertEquals(listOf("40 Hour Challenge", "Water Walk", "Gifts that Change Lives"), (0 until spinner.count).map { spinner.adapter.getItem(it) })
        // The known supporter already has a page for the first cause, so this goes to the link
        // screen and not the create form.
        click(R.id.btn_fundraise)
        waitShown<FundraisingLinkPageFragment>()
        click(R.id.btn_manage)
        waitShown<MyFundraisingDetailFragment>()
        assertTrue(screenText().contains("40 Hour Challenge"))
    }

    @Test
    fun createsAPageWithOwnCoverAndPhotoForAnUnderAgeSupporter() {
        val email = newSupporter()
        fundraiseTab(email)
        click(R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_individual)
        waitShown<FundraisingCauseFragment>()
        click(R.id.btn_fundraise)
        waitShown<FundraisingCreatePageFragment>()
        // Granted first, so tapping upload goes on to the image chooser that pickImage answers.
        shadowOf(AppRunner.app).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.txt_upload_own_image)
        // The first picked image becomes the cover; the one after img_profile_edit becomes the
        // supporter's photo.
        pickImage()
        click(R.id.img_profile_edit)
        pickImage()
        type(R.id.txt_goal, "$12")
        find<TextView>(R.id.txt_goal).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // A $12 goal for this cause is raised to $50.00 when Done is pressed.
        assertEquals("$50.00", find<TextView>(R.id.txt_goal).text.toString())
        click(R.id.txt_deadline)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Months are zero-based, so (2030, 0, 5) is 5 January 2030, saved as
            // 2030-01-05T23:59:59.000Z.
            updateDate(2030, 0, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        type(R.id.txt_mission, "No sugar for 40 hours.")
        // Ticking under-age asks for a guardian email, sent as guardianEmailAddress.
        tap(find(R.id.btnUnderAgeCheck))
        type(R.id.txtGuardianEmail, "mum@example.org")
        click(R.id.btn_fundraise)
        waitShown<FundraisingInviteShareFragment>()
        val me = backend.findByEmail(email)!!
        val page = backend.pages.values.single { it.ownerId == me.id }
        // Strips the cover from a copy, since its generated name varies. The string comparison
        // also fixes the order in which the fields were saved.
        assertEquals("""{"missionStatement":"No sugar for 40 hours.","goal":50.0,"deadline":"2030-01-05T23:59:59.000Z",""" +
                """"guardianEmailAddress":"mum@example.org","published":true}""", page.fields.deepCopy().apply { remove("coverImageUrl") }.toString())
        // Uploaded images are stored under numeric .jpg names; the same holds for the profile
        // photo below.
        assertTrue(page.fields.get("coverImageUrl").asString.matches(Regex(".*/images/\\d+\\.jpg")))
        assertTrue(me.photoUrl!!.matches(Regex(".*/images/\\d+\\.jpg")))
    }

    @Test
    fun myPagesRefreshOnPullAndAddStartsFundraising() {
        val email = newSupporter()
        fundraiseTab(email)
        click(R.id.my_fundraising)
        waitShown<MyFundraisingFragment>()
        // A new supporter has no pages, so the empty view shows.
        assertTrue(find<View>(R.id.emptyViewLayout).isShown)
        // The page is added after the list has loaded, so only a pull to refresh can show it.
        addPage(email)
        val pull = AppRunner.pullToRefresh()
        // Also waits for the refresh indicator to stop, so the refresh has completely finished.
        waitFor { screenText().contains("40 Hour Challenge\n$0.00 raised") && !pull.isRefreshing }
        // With a page now listed, the add button still leads to starting another.
        click(android.R.id.button1)
        waitShown<StartFundraisingFragment>()
    }

    @Test
    fun pageDetailShowsProgressDonationsPagedAndVisitsAndShares() {
        openPage()
        assertTrue(screenText().contains("$362.50 raised of $500.00\n59 days to go"))
        // $362.50 of $500.00 is 72.5%, shown as progress 72.
        assertEquals(72, find<android.widget.ProgressBar>(R.id.progress_bar).progress)
        click(R.id.img_donations)
        // The first load shows 10 donations; scrolling to the end fetches the rest.
        assertEquals(10, rows().adapter!!.itemCount)
        assertTrue(screenText().contains("Olivia Jones donated $35.00"))
        scrollToEnd()
        waitFor { rows().adapter!!.itemCount == 12 }
        scrollToEnd()
        // A second scroll adds nothing, so 12 is the whole list.
        assertEquals(12, rows().adapter!!.itemCount)
        click(R.id.btn_goto)
        assertEquals("${backend.baseUrl}fundraising/8001", AppRunner.external.last().dataString)
        // Registers an activity that accepts plain-text ACTION_SEND, so the app's share intent can
        // resolve.
        val share = ComponentName("org.example.share", "org.example.share.Share")
        shadowOf(AppRunner.app.packageManager).run {
            addActivityIfNotPresent(share)
            addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        click(R.id.btn_share)
        // The app sends a chooser; the share text is in the intent wrapped inside it.
        val sent = AppRunner.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Please support my 40 Hour Challenge: ${backend.baseUrl}fundraising/8001", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun addsAPostWithAnImageThenEditsIt() {
        val email = newSupporter()
        val page = addPage(email)
        openPage(email)
        click(R.id.btn_post_txt)
        // Writing a post happens in DetailsActivity, and saving returns to MainActivity.
        waitFor { AppRunner.current is DetailsActivity }
        type(R.id.txt_input, "Hour 10 and going strong")
        shadowOf(AppRunner.app).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.btn_add_image)
        pickImage()
        click(android.R.id.button1)
        waitFor { AppRunner.current is MainActivity && screenText().contains("Hour 10 and going strong") }
        // `single` also checks that exactly one post was created.
        assertTrue(page.posts.single().get("imageUrl").asString.matches(Regex(".*/images/\\d+\\.jpg")))
        // Tapping the post row opens its menu with the edit and delete items.
        tap(rows().getChildAt(0))
        tap(viewWithText("Edit post"))
        waitFor { AppRunner.current is DetailsActivity }
        type(R.id.txt_input, "Hour 20, halfway")
        click(android.R.id.button1)
        waitFor { AppRunner.current is MainActivity && screenText().contains("Hour 20, halfway") }
        // Still a single post, so the edit replaced the body instead of adding a new post.
        assertEquals("Hour 20, halfway", page.posts.single().get("body").asString)
    }

    @Test
    fun deletesAPostAfterConfirming() {
        val email = newSupporter()
        val page = addPage(email)
        // Seeded straight into the backend, so the page opens with one post.
        page.posts += obj("id" to backend.nextId(), "fundraisingProfileId" to page.id, "body" to "Day one", "createdDate" to "2025-01-02T10:00:00Z")
        openPage(email)
        assertTrue(screenText().contains("Day one"))
        tap(rows().getChildAt(0))
        tap(viewWithText("Delete post"))
        // The confirmation dialog's Delete; the post goes only after this.
        tap(viewWithText("Delete"))
        waitFor { !screenText().contains("Day one") }
        assertTrue(page.posts.isEmpty())
    }

    @Test
    fun pageSettingsSaveKeepsTheDetailAndDeleteReturnsToTheList() {
        val email = newSupporter()
        val page = addPage(email, ownCover = true)
        openPage(email)
        // On the detail screen button1 opens the page's settings, which reuse the create form.
        click(android.R.id.button1)
        waitShown<FundraisingCreatePageFragment>()
        type(R.id.txt_goal, "$750")
        click(android.R.id.button1)
        waitFor { shown() is MyFundraisingDetailFragment && screenText().contains("$0.00 raised of $750.00") }
        // Only the goal changed; the checks that follow show cover, mission and deadline were
        // kept, with the deadline moved to the end of its day.
        assertEquals(750.0, page.fields.get("goal").asDouble, 0.0)
        assertEquals("${backend.baseUrl}images/own.png", page.fields.get("coverImageUrl").asString)
        assertEquals("Going without for 40 hours.", page.fields.get("missionStatement").asString)
        assertEquals("${today().plusDays(30)}T23:59:59.000Z", page.fields.get("deadline").asString)
        click(android.R.id.button1)
        waitShown<FundraisingCreatePageFragment>()
        // Deleting from settings asks for confirmation, then returns to the now empty list.
        click(R.id.text_delete)
        tap(viewWithText("Delete"))
        waitFor { shown() is MyFundraisingFragment && find<View>(R.id.emptyViewLayout).isShown }
        assertNull(backend.pages[page.id])
    }

    @Test
    fun createFormHoldsItsRulesAndSendsTheCarouselCover() {
        val email = newSupporter()
        fundraiseTab(email)
        click(R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_individual)
        waitShown<FundraisingCauseFragment>()
        // Index 1 is Water Walk, whose form rules differ from the 40 Hour Challenge.
        find<android.widget.Spinner>(R.id.cause_spinner).setSelection(1)
        click(R.id.btn_fundraise)
        waitShown<FundraisingCreatePageFragment>()
        type(R.id.txt_goal, "")
        find<TextView>(R.id.txt_goal).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // An empty goal becomes the $20.00 minimum for this cause.
        assertEquals("$20.00", find<TextView>(R.id.txt_goal).text.toString())
        type(R.id.txt_goal, "$1,250")
        find<TextView>(R.id.txt_goal).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The comma in "$1,250" is accepted and the amount kept.
        assertEquals("$1,250.00", find<TextView>(R.id.txt_goal).text.toString())
        val deadline = find<TextView>(R.id.txt_deadline).text.toString()
        tap(find(R.id.txt_deadline))
        // For this cause the deadline cannot be picked; it is fixed 200 days ahead and shown as
        // dd/MM/yyyy.
        assertFalse(ShadowDialog.getLatestDialog() is DatePickerDialog)
        assertEquals(today().plusDays(200).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), deadline)
        val create = find<View>(R.id.btn_fundraise)
        tap(find(R.id.btnUnderAgeCheck))
        // Once under-age is ticked, create stays disabled until the guardian email is complete.
        assertFalse(create.isEnabled)
        type(R.id.txtGuardianEmail, "mum@")
        assertFalse(create.isEnabled)
        type(R.id.txtGuardianEmail, "mum@example.org")
        assertTrue(create.isEnabled)
        // Moves the cover carousel on one, which is why stock-water-2.png is sent.
        click(R.id.btn_next)
        click(R.id.btn_fundraise)
        waitShown<FundraisingInviteShareFragment>()
        val page = backend.pages.values.single { it.ownerId == backend.findByEmail(email)!!.id }.fields
        assertEquals(1250.0, page.get("goal").asDouble, 0.0)
        assertEquals("${today().plusDays(200)}T23:59:59.000Z", page.get("deadline").asString)
        assertEquals("${backend.baseUrl}images/stock-water-2.png", page.get("coverImageUrl").asString)
    }

    @Test
    fun aCauseWithoutReadMoreLeavesNoEarlierLinkOnTheScreen() {
        val water = backend.campaign("WATERWALK")!!
        // Removed from the campaign the backend serves, and put back in finally so other tests
        // still see it.
        val link = water.remove("readMoreUrl")
        try {
            fundraiseTab()
            click(R.id.start_fundraising)
            click(R.id.btn_fundraiser)
            click(R.id.btn_individual)
            waitShown<FundraisingCauseFragment>()
            find<android.widget.Spinner>(R.id.cause_spinner).setSelection(1)
            settle()
            // Tapping the whole cause screen after switching causes must not open a read-more link
            // kept from the earlier cause.
            tap(shown()!!.view!!)
            assertTrue(AppRunner.external.none { it.action == Intent.ACTION_VIEW })
        } finally {
            water.add("readMoreUrl", link)
        }
    }

    @Test
    fun aFailedPageLookupStartsNoNewPage() {
        fundraiseTab(newSupporter())
        click(R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_individual)
        waitShown<FundraisingCauseFragment>()
        // The page lookup fails while offline, so the app must not move on to creating a page.
        offline { click(R.id.btn_fundraise) }
        assertTrue(shown() is FundraisingCauseFragment)
    }

    @Test
    fun aPageWithoutDeadlineOpensAndDonationsPageOnAfterAFailedPage() {
        val email = newSupporter()
        // A page with no deadline must still open and show its totals.
        addPage(email).fields.remove("deadline")
        openPage(email)
        assertTrue(screenText().contains("$0.00 raised of $300.00"))
        // Signs in as the known supporter to page through that page's donations.
        openPage()
        click(R.id.img_donations)
        // The first fetch of more donations fails offline; the next scroll online must still reach
        // all 12.
        offline { scrollToEnd() }
        scrollToEnd()
        waitFor { rows().adapter!!.itemCount == 12 }
    }

    @Test
    fun teamPatchesAreSentAsTheApiCommands() {
        // Checks the exact JSON sent for joining a team, with the team id as a string; leaving a
        // team sends no data field.
        assertEquals("""{"operation":"JoinTeam","data":{"teamId":"7001"}}""", JsonUtils.toJson(PatchData.makeJoinTeamMethod("7001")))
        assertEquals("""{"operation":"LeaveTeam"}""", JsonUtils.toJson(PatchData.makeLeaveTeamMethod()))
    }
}
