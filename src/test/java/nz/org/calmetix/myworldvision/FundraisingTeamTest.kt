/*
 * Drives the app under Robolectric through the fundraising-team jobs: claiming or creating a team,
 * joining one, managing its managers and members, inviting people by contacts, nearby devices or
 * the share sheet, and moving back through the screens. Each test first puts supporters, teams and
 * pages straight into the maps of the backend held by AppRunner with the supporter, team and page
 * helpers. It then signs in and opens a fundraise-tab item through fundraise, taps through the
 * screens, and waits until the backend objects or the screen text show the change. The nearby
 * tests drive the connections client directly: they call its captured discovery, connection,
 * advertising and payload callbacks and read the payloads it sent.
 */
package nz.org.calmetix.myworldvision

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.text.InputType
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import backend.Page
import backend.Supporter
import backend.Team
import backend.nowZone
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import nz.org.calmetix.myworldvision.AppRunner.click
import nz.org.calmetix.myworldvision.AppRunner.screenText
import nz.org.calmetix.myworldvision.AppRunner.type
import nz.org.calmetix.myworldvision.AppRunner.waitFor
import nz.org.calmetix.myworldvision.Nearby.NearbyConnectionsManager
import nz.org.calmetix.myworldvision.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Fundraising teams, managers, members and invitations, run from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FundraisingTeamTest {
    /**
     * A getter, so the backend is read again on every use; the non-null assertion throws if
     * AppRunner has no backend yet.
     */
    private val be get() = AppRunner.backend!!
    /**
     * Holds the last six digits of the time this instance was made, and JUnit makes one instance
     * per test method; it is appended to team names and emails so that a search matches only the
     * teams of this test, even though all tests share one backend.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    // ---- the jobs

    @Test
    fun organiserMeetsOwnedClaimsFreeAndCarriesOnWithOwnTeam() {
        val me = supporter("Orla")
        val free = team("Hoiho $tag", null)
        fundraise(me, R.id.start_fundraising)
        click(R.id.btn_organiser)
        type(R.id.search, "Greenfield")
        // This team already has an organiser, so the screen names its organiser and does not claim
        // it.
        tap("Greenfield School")
        assertTrue(screenText().contains("already organised by Owen Other"))
        // The seeded team has a null owner, so tapping its row claims it; the wait checks that the
        // backend now records this supporter as owner and that the cause screen opened.
        type(R.id.search, free.name)
        click(R.id.list_item_button)
        waitFor { free.ownerId == me.id && screenText().contains(str(R.string.title_fundraising_cause)) }
        click(android.R.id.home)
        // Searching the now-owned team a second time must lead back to the cause screen and not to
        // another claim.
        type(R.id.search, free.name)
        click(R.id.list_item_button)
        waitFor { screenText().contains(str(R.string.title_fundraising_cause)) }
    }

    @Test
    fun organiserCreatesTeamWithTypeAndLogoThenItsPage() {
        val me = supporter("Cara")
        val name = "Kokako $tag"
        fundraise(me, R.id.start_fundraising)
        click(R.id.btn_organiser)
        type(R.id.search, name)
        click(R.id.txt_create)
        assertEquals(name, AppRunner.find<TextView>(R.id.txt_team_name).text.toString())
        // Spinner position 2 is the team type that the backend later stores as "SportsClub", as
        // the assertion below checks.
        AppRunner.find<Spinner>(R.id.team_type_spinner).setSelection(2)
        pickImage(R.id.img_profile)
        click(R.id.btn_next)
        // The team is created asynchronously, so the test waits for it to appear before reading
        // its fields.
        waitFor { be.teams.values.any { it.name == name } }
        val t = be.teams.values.first { it.name == name }
        assertTrue(t.ownerId == me.id && t.teamTypeCode == "SportsClub" && t.coverImageUrl != null)
        // The button id is tapped on two successive screens; the second tap creates the team's own
        // page, found below by profileType "Team" and the organiser as owner.
        click(R.id.btn_fundraise)
        click(R.id.btn_fundraise)
        waitFor { be.pages.values.any { it.teamId == t.id && it.profileType == "Team" && it.ownerId == me.id } }
    }

    @Test
    fun fundraiserLinksExistingPageToTeam() {
        // Without a page of type "Team" the team offers no cause to join; compare the test that
        // expects "is not fundraising for any causes yet".
        val t = team("Tui $tag", supporter("Tia")).also { page(it.ownerId!!, it, "Team") }
        val me = supporter("Finn")
        // An individual page with no team; joining sets teamId on this same backend object, which
        // the wait polls.
        val mine = page(me.id, null)
        fundraise(me, R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_team)
        type(R.id.search, t.name)
        click(R.id.list_item_button)
        click(R.id.btn_fundraise)
        click(R.id.btn_continue)
        waitFor { mine.teamId == t.id && screenText().contains(str(R.string.text_join_team_successful)) }
    }

    @Test
    fun teamsManagementListsTeamsWithPagesAndOpensThem() {
        val o = supporter("Olive")
        val t = team("Weka $tag", o)
        page(o.id, t, "Team")
        fundraise(o, R.id.manage_teams)
        assertTrue(screenText().contains(t.name))
        // After a pull to refresh ends, the list must still work: its page row opens the team
        // overview.
        val pull = AppRunner.pullToRefresh()
        waitFor { !pull.isRefreshing }
        // "40 Hour Challenge" is how the list shows pages made with the "40HOUR" code by the page
        // helper.
        tap("40 Hour Challenge")
        waitFor { screenText().contains(str(R.string.title_team_overview)) && screenText().contains(t.name) }
        click(android.R.id.home)
        click(R.id.button_settings)
        waitFor { screenText().contains(str(R.string.title_team_settings)) }
    }

    @Test
    fun teamPagesScrolledIntoViewShowTheirOwnCover() {
        val o = supporter("Kiri")
        val t = team("Kawau $tag", o)
        // Only this first team page gets a cover URL; the eight made next have none.
        page(o.id, t, "Team").fields.addProperty("coverImageUrl", "${be.baseUrl}images/stock-kawau")
        repeat(8) { page(o.id, t, "Team") }
        fundraise(o, R.id.manage_teams)
        val list = AppRunner.find<RecyclerView>(R.id.recycler_view)
        fun cover(row: View) = row.findViewById<ImageView>(R.id.img_hero)?.drawable?.javaClass?.simpleName
        // Row 1 holds the page with the cover, so a PicassoDrawable there means the image loaded.
        waitFor { list.getChildAt(1)?.let { cover(it) } == "PicassoDrawable" }
        var wrong = 0
        // Scrolls 10 pixels at a time to the end, counting on each step any row past position 1
        // that shows a Picasso image; a recycled row still holding the cover of position 1 would
        // be counted.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 10)
            wrong += (0 until list.childCount).map { list.getChildAt(it) }.count { list.getChildAdapterPosition(it) > 1 && cover(it) == "PicassoDrawable" }
        }
        assertEquals(0, wrong)
    }

    @Test
    fun teamSettingsRenameTeamChangeLogoAndListManagers() {
        val o = supporter("Rata")
        val t = team("Ruru $tag", o, supporter("Manu"))
        // A null row stops at the settings screen itself.
        openManagersOrSettings(o, null)
        tap(str(R.string.text_team_details))
        type(R.id.txt_team_name, "Ruru Renamed $tag")
        pickImage(R.id.img_profile)
        // Saves the dialog, which sends the new name and logo; the wait checks both on the backend
        // Team object.
        click(android.R.id.button1)
        waitFor { t.name == "Ruru Renamed $tag" && t.coverImageUrl != null && screenText().contains(str(R.string.text_managers)) }
        // Once all pending work has run, no snackbar may be shown; the screen text is passed as
        // the assertion message so a failure shows what was on screen.
        AppRunner.settle()
        assertFalse(screenText(), AppRunner.current.findViewById<View>(android.support.design.R.id.snackbar_text)?.isShown == true)
        tap(str(R.string.text_managers))
        // The signed-in supporter is marked "(you)"; each supporter's last name is "Test", set by
        // the supporter helper.
        waitFor { screenText().contains("Rata Test (you)") && screenText().contains("Manu Test") }
        click(android.R.id.home)
        click(android.R.id.home)
        waitFor { screenText().contains(str(R.string.text_team_organise)) && screenText().contains("Ruru Renamed $tag") }
    }

    @Test
    fun ownerRemovesManagerHandsOverTeamAndLeaves() {
        val o = supporter("Ana")
        val b = supporter("Bo")
        val c = supporter("Cy")
        val t = team("Kaka $tag", o, b, c)
        openManagersOrSettings(o, R.string.text_managers)
        // Removing a manager is confirmed in a dialog, and a second dialog reporting the result is
        // dismissed on the next line.
        tap("Cy Test"); tap(str(R.string.text_remove_manager)); tap(str(R.string.button_ok))
        waitFor { c.id !in t.managers && !screenText().contains("Cy Test") }
        tap(str(R.string.button_ok))
        tap("Bo Test"); tap(str(R.string.text_make_organiser)); tap(str(R.string.button_ok))
        // Making a manager the organiser moves ownerId on the backend team and reports it in a
        // dialog.
        waitFor { t.ownerId == b.id && screenText().contains("Bo Test is now the organiser") }
        tap(str(R.string.button_ok))
        // The owner removing themselves is confirmed with the leave button rather than OK.
        tap("Ana Test (you)"); tap(str(R.string.text_remove_from_team)); tap(str(R.string.button_leave))
        waitFor { o.id !in t.managers && !screenText().contains("Ana Test (you)") }
    }

    @Test
    fun managersScrolledIntoViewShowTheirOwnButtonAndPhoto() {
        // Only the owner has a photo URL, so only the owner's row should hold a loaded Picasso
        // image.
        val o = supporter("Tane").also { it.photoUrl = "${be.baseUrl}images/stock-tane" }
        // Ten more managers make the list long enough to scroll and recycle rows.
        team("Hihi $tag", o, *Array(10) { supporter("Mana$it") })
        openManagersOrSettings(o, R.string.text_managers)
        val list = AppRunner.find<RecyclerView>(R.id.recycler_view)
        fun photo(row: View) = row.findViewById<ImageView>(R.id.img_profile).drawable.javaClass.simpleName
        // Position 0 is the owner; the wait ends once the owner's photo has loaded.
        waitFor { list.getChildAt(0)?.let { photo(it) } == "PicassoDrawable" }
        val wrong = mutableSetOf<String>()
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 10)
            // Every row past position 0 is another manager and must show its action button and not
            // the owner's photo; the set gathers each kind of failure once, so an empty set means
            // none were seen.
            for (row in (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) > 0 }) {
                if (!row.findViewById<View>(R.id.button_action).isShown) wrong += "no button"
                if (photo(row) == "PicassoDrawable") wrong += "owner's photo"
            }
        }
        assertEquals(emptySet<String>(), wrong)
    }

    @Test
    fun managerInvitesMemberAndEmailAndTheLinkAccepts() {
        val o = supporter("Hana")
        val t = team("Kiwi $tag", o)
        // This supporter has a page in the team, which makes them a member who can be found in the
        // invite search.
        val m = supporter("Mere").also { page(it.id, t) }
        val e = supporter("Eru")
        openManagersOrSettings(o, R.string.text_managers)
        // The dialog's positive button opens the invite dialog.
        click(android.R.id.button1)
        type(R.id.text_input, "Mere")
        tap("Mere Test")
        waitFor { be.invitations.values.any { it.teamId == t.id && it.supporterId == m.id } }
        click(android.R.id.button1)
        // Each tap on text_change flips the input: the first tap gives an email field, the second
        // gives back the name search with autocomplete, and the third returns to email for the
        // address typed next.
        click(R.id.text_change)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, AppRunner.find<TextView>(R.id.text_input).inputType)
        click(R.id.text_change)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, AppRunner.find<TextView>(R.id.text_input).inputType)
        click(R.id.text_change)
        type(R.id.text_input, e.email)
        click(android.R.id.button1)
        // The invitation link the backend made for the email must carry the team id as a path
        // segment.
        waitFor { be.lastInvitationLink?.contains("/${t.id}/") == true && be.invitations.values.any { it.supporterId == e.id } }
        AppRunner.signIn(e.email, PASSWORD)
        // Opening the app on the link while signed in as the invitee accepts it, making them a
        // manager of the team.
        AppRunner.start(be.lastInvitationLink, keep = true)
        waitFor { e.id in t.managers && AppRunner.current is MainActivity }
        // The used link is refused, and the app still moves on from the splash screen.
        AppRunner.start(be.lastInvitationLink, keep = true)
        waitFor { AppRunner.current is MainActivity }
    }

    @Test
    fun teamOverviewMembersVisitRemoveManagerRoleAndRemoveMember() {
        val o = supporter("Ola")
        val b = supporter("Ben")
        val c = supporter("Cat")
        val t = team("Toroa $tag", o, b)
        // The owner has the team page, Ben has a member page and is also a manager, and Cat is a
        // plain member.
        page(o.id, t, "Team")
        page(b.id, t)
        val cp = page(c.id, t)
        fundraise(o, R.id.manage_teams)
        tap("40 Hour Challenge")
        click(R.id.img_members)
        waitFor { screenText().contains("Cat Test") }
        tap("Cat Test"); tap(str(R.string.text_visit_page))
        // AppRunner.external records the intents the app sent out of itself; visiting a page opens
        // its public URL ending in the page id.
        assertTrue(AppRunner.external.last().data.toString().endsWith("/fundraising/${cp.id}"))
        tap("Ben Test"); tap(str(R.string.text_remove_manager))
        // The screen text puts the name and the role "Member" on separate lines, so this checks
        // the role changed.
        waitFor { b.id !in t.managers && screenText().contains("Ben Test\nMember") }
        tap("Cat Test"); tap(str(R.string.text_remove_from_team))
        // Removing a member clears teamId on that member's page rather than deleting the page.
        waitFor { cp.teamId == null && !screenText().contains("Cat Test") }
    }

    @Test
    fun memberLeavesTeamFromPageAndJoinsItAgain() {
        val t = team("Pipi $tag", supporter("Lee")).also { page(it.ownerId!!, it, "Team") }
        val m = supporter("Mo")
        val mp = page(m.id, t)
        fundraise(m, R.id.my_fundraising)
        tap("40 Hour Challenge")
        click(R.id.btn_leave)
        tap(str(R.string.button_leave))
        // After leaving, the page shows a link for joining a team.
        waitFor { mp.teamId == null && AppRunner.current.findViewById<View>(R.id.text_join_team).isShown }
        click(R.id.text_join_team)
        type(R.id.search, t.name)
        click(R.id.list_item_button)
        waitFor { mp.teamId == t.id && AppRunner.find<TextView>(R.id.text_sub_heading).text.toString() == t.name }
    }

    @Test
    fun inviteContactsAsksForContactsThenTextsAMobileContact() {
        // Registers the Contacts provider below under the contacts authority, so the app's contact
        // queries read its in-memory table.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val me = newPageOnShareScreen("Ivy")
        tap(str(R.string.text_invite_contacts))
        grantRequested(Manifest.permission.READ_CONTACTS)
        type(R.id.search, "Ann")
        waitFor { screenText().contains("Ann Smith") }
        // Only mobile numbers are offered: the entry with the home number matches "Ann" but is
        // left out, and the other name does not match.
        assertFalse(screenText().contains("Ann Home") || screenText().contains("Bob"))
        click(R.id.list_item_button)
        // The SMS permission is asked for only after a contact is picked; once it is granted, the
        // app opens an sms: URI with the donation link as the body.
        grantRequested(Manifest.permission.SEND_SMS)
        val sms = AppRunner.external.last()
        val page = be.pages.values.last { it.ownerId == me.id }
        assertEquals("sms:021 555 0101", sms.data.toString())
        assertEquals("Please support my 40 Hour Challenge: ${be.baseUrl}fundraising/${page.id}/donate", sms.getStringExtra("sms_body"))
    }

    @Test
    fun inviteNearbySendsTheInvitationAndAReceivedOneShowsInMainScreen() {
        val me = newPageOnShareScreen("Nia")
        // Nearby permissions are granted first so that the screen starts discovering without
        // asking.
        shadowOf(AppRunner.app).grantPermissions(*NearbyConnectionsManager.REQUIRED_PERMISSIONS)
        tap(str(R.string.text_invite_nearby))
        AppRunner.pauseAndResume()
        val radio = Nearby.getConnectionsClient(AppRunner.app)
        // A peer found with the app's package name as its service id appears as a row in the list.
        radio.discoveryCallback!!.onEndpointFound("peer-1", DiscoveredEndpointInfo(AppRunner.app.packageName, "Pat Peer"))
        AppRunner.settle()
        // A peer that turns the connection down leaves no progress showing.
        click(R.id.list_item_button)
        // A failed Status ends the connection attempt.
        radio.connectionCallbacks.getValue("peer-1").onConnectionResult("peer-1", ConnectionResolution(Status(false)))
        AppRunner.settle()
        // find throws when no page_indicator view exists, so a failure here means no progress is
        // showing.
        assertTrue(runCatching { AppRunner.find<View>(R.id.page_indicator) }.isFailure)
        click(R.id.list_item_button)
        // A successful handshake leads the app to send the invitation, then show the success
        // message.
        radio.connectionCallbacks.getValue("peer-1").run {
            onConnectionInitiated("peer-1", ConnectionInfo("Pat Peer"))
            onConnectionResult("peer-1", ConnectionResolution(Status(true)))
        }
        waitFor { screenText().contains(str(R.string.message_success_invite_nearby)) }
        tap(str(R.string.button_ok))
        // Each sent payload is recorded as the endpoint and the payload.
        val (to, payload) = radio.sentPayloads.last()
        val donorUrl = "${be.baseUrl}fundraising/${be.pages.values.last { it.ownerId == me.id }.id}/donate"
        assertEquals("peer-1", to)
        // The payload is JSON text that includes the sender's first name and the donation URL of
        // their newest page.
        assertTrue(String(payload.asBytes()!!).contains("\"firstName\":\"Nia\"") && String(payload.asBytes()!!).contains(donorUrl))
        // The same invitation arriving from a peer while the main screen advertises.
        radio.advertisingCallback!!.onConnectionInitiated("peer-2", ConnectionInfo("Sam Sender"))
        radio.payloadCallbacks.getValue("peer-2").onPayloadReceived("peer-2", payload)
        // The invitation dialog names the sender by first and last name from the payload.
        waitFor { screenText().contains(str(R.string.text_format_invite_donate, "Nia", "Test")) }
        tap(str(R.string.button_ok))
        // OK in the invitation dialog opens the donation URL outside the app.
        assertEquals(donorUrl, AppRunner.external.last().data.toString())
    }

    @Test
    fun sharePageFromShareScreenAndFromOverview() {
        // Registers an app that takes plain-text ACTION_SEND, so the app has somewhere to share
        // to.
        shadowOf(AppRunner.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.share"; name = "Share" } })
        val me = newPageOnShareScreen("Sol")
        // The shared text links to the page itself, without the /donate suffix used by SMS and
        // nearby invitations.
        val text = "Please support my 40 Hour Challenge: ${be.baseUrl}fundraising/${be.pages.values.last { it.ownerId == me.id }.id}"
        tap(str(R.string.text_share))
        assertEquals(text, shared())
        click(R.id.btn_finish)
        click(R.id.btn_share)
        assertEquals(text, shared())
    }

    @Test
    fun backFromShareScreenAfterAPauseLeadsToStart() {
        newPageOnShareScreen("Bea")
        // The pause and resume comes before going back, and the back step must still land on the
        // start screen of the fundraise tab.
        AppRunner.pauseAndResume()
        AppRunner.current.onBackPressed()
        waitFor { AppRunner.current.findViewById<View>(R.id.my_fundraising)?.isShown == true }
    }

    @Test
    fun backFromOverviewOfANewPageAfterAPauseLeadsToStart() {
        newPageOnShareScreen("Ari")
        click(R.id.btn_finish)
        AppRunner.pauseAndResume()
        AppRunner.current.onBackPressed()
        waitFor { AppRunner.current.findViewById<View>(R.id.my_fundraising)?.isShown == true }
    }

    @Test
    fun inviteNearbyIsSentWhenTheScreenWasLeftWhileConnecting() {
        newPageOnShareScreen("Lou")
        shadowOf(AppRunner.app).grantPermissions(*NearbyConnectionsManager.REQUIRED_PERMISSIONS)
        tap(str(R.string.text_invite_nearby))
        val radio = Nearby.getConnectionsClient(AppRunner.app)
        radio.discoveryCallback!!.onEndpointFound("peer-3", DiscoveredEndpointInfo(AppRunner.app.packageName, "Pat Peer"))
        AppRunner.settle()
        click(R.id.list_item_button)
        // Leaves the screen before the peer answers; the connection callbacks stay registered, and
        // the invitation must still be sent once the handshake succeeds.
        AppRunner.current.onBackPressed()
        AppRunner.settle()
        radio.connectionCallbacks.getValue("peer-3").run {
            onConnectionInitiated("peer-3", ConnectionInfo("Pat Peer"))
            onConnectionResult("peer-3", ConnectionResolution(Status(true)))
        }
        assertEquals("peer-3", radio.sentPayloads.last().first)
    }

    // ---- rules the jobs rest on

    @Test
    fun fundraiserSearchOffersNoCreateAndTeamWithoutCausesSaysSo() {
        val t = team("Moa $tag", supporter("Kai"))
        fundraise(supporter("Ema"), R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_team)
        type(R.id.search, "Nothing $tag")
        // Fundraisers can only join teams, so the create row stays hidden even when nothing
        // matches.
        assertFalse(AppRunner.current.findViewById<View>(R.id.txt_create).isShown)
        type(R.id.search, t.name)
        click(R.id.list_item_button)
        // The team has no page of type "Team", so it has no cause to offer.
        waitFor { screenText().contains("${t.name} is not fundraising for any causes yet.") }
    }

    @Test
    fun fundraiserWithoutPageCreatesOneInTheTeam() {
        val t = team("Kea $tag", supporter("Rua")).also { page(it.ownerId!!, it, "Team") }
        val me = supporter("Pita")
        fundraise(me, R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_team)
        type(R.id.search, t.name)
        click(R.id.list_item_button)
        click(R.id.btn_fundraise)
        click(R.id.btn_fundraise)
        // A fundraiser with no page gets a new page of type "Individual" inside the team.
        waitFor { be.pages.values.any { it.ownerId == me.id && it.teamId == t.id && it.profileType == "Individual" } }
    }

    @Test
    fun addingACauseFromTeamsManagementMakesATeamPage() {
        val o = supporter("Aroha")
        val t = team("Kahu $tag", o)
        page(o.id, t, "Team")
        fundraise(o, R.id.manage_teams)
        // The positive button on teams management starts adding a cause to a team.
        click(android.R.id.button1)
        tap(t.name)
        click(R.id.btn_fundraise)
        click(R.id.btn_fundraise)
        // Two Team pages are counted: the one seeded above and the one the app just made.
        waitFor { be.pages.values.count { it.teamId == t.id && it.profileType == "Team" } == 2 }
    }

    // ---- helpers

    /** A stand-in address book: Ann's mobile, Ann's home number and Bob's mobile. */
    class Contacts : ContentProvider() {
        /**
         * Set up in onCreate, which runs when Robolectric.setupContentProvider registers the
         * provider.
         */
        private lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            // A null path gives an in-memory database that lasts as long as the provider.
            db = SQLiteDatabase.create(null)
            // The column names are the ones the contacts Phone table uses: display name, data1 for
            // the number and data2 for its type.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data2 INTEGER)")
            // data2 holds the phone type, where 2 is mobile and 1 is home, so two rows are mobile
            // numbers and one is a home number.
            db.execSQL("INSERT INTO phones (display_name, data1, data2) VALUES ('Ann Smith', '021 555 0101', 2), " +
                    "('Ann Home', '04 555 0102', 1), ('Bob Brown', '021 555 0103', 2)")
            return true
        }
        /**
         * The URI is ignored and every query reads the single phones table, so the app's
         * projection and selection can name only these columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                db.query("phones", projection, selection, args, null, null, sort)
        /**
         * The provider is read-only: no type, inserts give null and deletes and updates change no
         * rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Formats a string resource with optional arguments in the app's context.
     */
    private fun str(id: Int, vararg args: Any) = AppRunner.app.getString(id, *args)

    /**
     * Takes the next id from the backend counter; the email joins the lowercased first name, the
     * tag and the time, so it is unique even when a test makes the same name twice. The supporter
     * is stored in the backend before it is returned.
     */
    private fun supporter(first: String) = Supporter(be.nextSupporterId++, "${first.lowercase()}$tag${System.nanoTime()}@example.org",
            PASSWORD, true).also { it.profile.addProperty("firstName", first); it.profile.addProperty("lastName", "Test"); be.supporters[it.id] = it }

    /**
     * A null owner makes a team anyone can claim; each manager is added keyed by id with the
     * current time.
     */
    private fun team(name: String, owner: Supporter?, vararg managers: Supporter) = Team(be.nextId(), name, "SportsClub", owner?.id, nowZone())
            .also { t -> managers.forEach { t.managers[it.id] = nowZone() }; be.teams[t.id] = t }

    /**
     * Pages default to "Individual" with the "40HOUR" code, a goal of 500 and a fixed deadline,
     * and are stored in the backend right away.
     */
    private fun page(owner: Int, team: Team?, type: String = "Individual") = Page(be.nextId(), owner, "40HOUR", type, team?.id, nowZone())
            .also { it.fields.addProperty("goal", 500.0); it.fields.addProperty("deadline", "2099-01-01T00:00:00.000Z"); be.pages[it.id] = it }

    /** Signs [s] in and opens [item] of the fundraise tab. */
    private fun fundraise(s: Supporter, item: Int) {
        AppRunner.signIn(s.email, PASSWORD)
        // The tabs exist only on MainActivity, so the test waits for it after signing in.
        waitFor { AppRunner.current is MainActivity }
        AppRunner.current.findViewById<TabLayout>(android.R.id.tabs).getTabAt(Const.Tabs.TAB_FUNDRAISING)!!.select()
        // Lets the selected tab's content appear before [item] is clicked.
        AppRunner.settle()
        click(item)
    }

    /** The team settings of [s]'s only team, and the row [row] of it when given. */
    private fun openManagersOrSettings(s: Supporter, row: Int?) {
        // Team settings are reached from the manage-teams list of the signed-in organiser.
        fundraise(s, R.id.manage_teams)
        click(R.id.button_settings)
        row?.let { tap(str(it)) }
    }

    /** A new supporter's new individual page, made as the app makes it, up to the invite and share screen. */
    private fun newPageOnShareScreen(first: String): Supporter {
        val me = supporter(first)
        fundraise(me, R.id.start_fundraising)
        click(R.id.btn_fundraiser)
        click(R.id.btn_individual)
        // The fundraise button id is tapped on two successive screens, then the wait confirms the
        // invite and share screen.
        click(R.id.btn_fundraise)
        click(R.id.btn_fundraise)
        waitFor { screenText().contains(str(R.string.title_invite_share)) }
        return me
    }

    /** Taps the view showing [text], or the nearest of its parents that takes taps. */
    private fun tap(text: String) {
        var v = AppRunner.viewWithText(text)
        // Climbs through parents until one has a click listener, because the text is often shown
        // by a child of the tappable row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        // The click must be handled, or the test fails here rather than later.
        assertTrue(v.performClick())
        AppRunner.settle()
    }

    /** Taps [id] and hands back a picked image, as the system's chooser would. */
    private fun pickImage(id: Int) {
        // The camera permission is granted before the click.
        shadowOf(AppRunner.app).grantPermissions(Manifest.permission.CAMERA)
        click(id)
        // Writes a real 8 by 8 PNG to the cache so the app can read the file it is handed.
        val file = File(AppRunner.app.cacheDir, "logo.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The last GET_CONTENT intent the app started is the image request being answered.
        val ask = AppRunner.external.last { it.action == Intent.ACTION_GET_CONTENT }
        // Delivers RESULT_OK with the file URI to the current activity.
        shadowOf(AppRunner.current).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppRunner.settle()
    }

    /** Answers the screen's request for [permission] as the system's dialog does for a user who allows it. */
    private fun grantRequested(permission: String) {
        // Reads the permissions the current screen last asked for and checks that [permission] is
        // among them.
        val asked = shadowOf(AppRunner.current).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(permission))
        shadowOf(AppRunner.app).grantPermissions(*asked.requestedPermissions)
        // Sends the result the way the platform does for a permission request; the zero-filled
        // array marks every permission as granted, since PERMISSION_GRANTED is 0.
        shadowOf(AppRunner.current).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size)))
        AppRunner.settle()
    }

    /** The text of the last share sheet the app opened. */
    private fun shared(): String? = AppRunner.external.last { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)

    private companion object {
        // Every supporter in this file is made with this password and signs in with it.
        const val PASSWORD = "Passw0rd!"
    }
}
