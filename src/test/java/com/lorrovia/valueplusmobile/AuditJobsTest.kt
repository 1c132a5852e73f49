/*
 * Exercises the audit screens against a StandInServer, mostly logged in as jsmith with location
 * granted and a fixed device location. These are the audit itself, adding a location to a card,
 * the card status summary, and the unscanned assets list. Toolbar actions are reached by index
 * through Robolectric's clickMenuItem, and index 0 loads the cards and conditions. The audit
 * helper opens the screen and runs that load. Tests that open the screen without the load check
 * the prompts given before anything is loaded. List rows are read by scrolling each one into view,
 * so it is bound before its texts are taken.
 */
package com.lorrovia.valueplusmobile

import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valueplusmobile.ui.AddNewLocationActivity
import com.lorrovia.valueplusmobile.ui.AssetImagesActivity
import com.lorrovia.valueplusmobile.ui.AuditActivity
import com.lorrovia.valueplusmobile.ui.AuditDetailActivity
import com.lorrovia.valueplusmobile.ui.AuditStatusActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast


/** The asset audit (stocktake) screens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuditJobsTest {
    /**
     * Assigned in startServer before each test; two tests replace it with a reconfigured server.
     */
    private lateinit var server: StandInServer

    @Before fun startServer() {
        server = StandInServer()
        grantLocation()
        setDeviceLocation(-36.8485, 174.7633)
    }
    @After fun stopServer() = server.close()

    /**
     * Every call logs in anew with jsmith and opens the named menu item.
     */
    private fun <T : android.app.Activity> open(item: String, cls: Class<T>): T =
        openMenuItem(startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL"), item, cls)!!

    /** The audit screen with its cards and conditions loaded through the toolbar's Load. */
    private fun audit(): AuditActivity = open("Asset Audit", AuditActivity::class.java).apply {
        // Menu item 0 is the load. settle runs before any read of the spinners it fills.
        shadowOf(this).clickMenuItem(0)
        settle()
    }

    @Test
    fun loadFillsTheUsersOpenCardsAndTheConditions() {
        val screen = audit()
        assertEquals(listOf("AKL-OFFICE", "AKL-YARD"), screen.view<Spinner>(R.id.auditCardSpinner).items())
        assertEquals(listOf("FAIR", "GOOD", "NEW", "POOR"), screen.view<Spinner>(R.id.assetConditionSpinner).items())
        // With nothing typed, the quantity field holds 1.
        assertEquals("1", screen.view<EditText>(R.id.assetQuantity).text.toString())
    }

    @Test
    fun theButtonsShowTheLocationOnTheCardAndTheAssetOrThatItIsInvalid() {
        val screen = audit()
        select(screen.view(R.id.auditCardSpinner), "AKL-YARD")
        // AKL-WH is checked against the selected AKL-YARD card, and the dialog shows its
        // description.
        screen.type(R.id.auditLocationEdit, "AKL-WH")
        screen.click(R.id.validateLocationButton)
        settle()
        assertEquals("Warehouse racking", latestDialogMessage())
        screen.type(R.id.trackingNo, "K10004")
        screen.click(R.id.validateReceiveButton)
        settle()
        assertEquals("Tracking No:K10004\nAsset No:KH-0004\nDescription:Steel pallet racking bay 2.7 m\nAlt Asset No:\n" +
            "Serial No:\nQuantity:20\nBranch:AKL\nLocation:AKL-WH\nCondition:GOOD\nStatus:Active\n", latestDialogMessage())
        // An unknown tracking number gives the screen's own message, not a "Server error:" text.
        screen.type(R.id.trackingNo, "K99999")
        screen.click(R.id.validateReceiveButton)
        settle()
        assertEquals("The tracking number is invalid", latestDialogMessage())
    }

    @Test
    fun saveRecordsTheCountAndShowsTheCardsTotal() {
        val screen = audit()
        select(screen.view(R.id.assetConditionSpinner), "GOOD")
        screen.type(R.id.auditLocationEdit, "AKL-L3")
        screen.type(R.id.trackingNo, "K10009")
        screen.click(R.id.validateReceiveButton3)
        settle()
        // Saving K10009 brings the first card's count to 2, and the tracking number is cleared for
        // the next scan.
        assertEquals("2", screen.view<TextView>(R.id.cardCountViewText).text.toString())
        assertEquals("Audit successfully saved.", ShadowToast.getTextOfLatestToast())
        assertEquals("", screen.view<EditText>(R.id.trackingNo).text.toString())
    }

    @Test
    fun saveAsksForEachMissingField() {
        // The screen is opened without the load, so the first save finds no card. The prompts come
        // in order: card, then location, then tracking number. Each is read without settle,
        // straight after the click.
        val screen = open("Asset Audit", AuditActivity::class.java)
        screen.click(R.id.validateReceiveButton3)
        assertEquals("Audit card must be selected", latestDialogMessage())
        shadowOf(screen).clickMenuItem(0)
        settle()
        screen.click(R.id.validateReceiveButton3)
        assertEquals("Location must be entered", latestDialogMessage())
        screen.type(R.id.auditLocationEdit, "AKL-L3")
        screen.click(R.id.validateReceiveButton3)
        assertEquals("Tracking number must be entered", latestDialogMessage())
    }

    @Test
    fun leavingTheTrackingFieldFillsTheDetailsFromTheCompanyOrWithAutoSaveSaves() {
        val screen = audit()
        val tracking = screen.view<EditText>(R.id.trackingNo)
        screen.type(R.id.auditLocationEdit, "AKL-L1")
        tracking.requestFocus()
        tracking.setText("K10101")
        // K10101 is entered while the field has focus, and then focus moves to the comment.
        // Leaving the field is what fills the description and alternate number.
        screen.view<EditText>(R.id.auditComment).requestFocus()
        settle()
        assertEquals("Isuzu D-Max LS ute", screen.view<EditText>(R.id.newDesc).text.toString())
        assertEquals("FLT-031", screen.view<EditText>(R.id.newAltAsset).text.toString())
        assertEquals("", screen.view<EditText>(R.id.newProdSerial).text.toString())
        // The count stays empty, so leaving the field did not save.
        assertEquals("", screen.view<TextView>(R.id.cardCountViewText).text.toString())

        // Menu item 3 is the auto-save toggle named in the test. Leaving the tracking field with
        // K10003 then saves it, and the count becomes 2.
        shadowOf(screen).clickMenuItem(3)
        tracking.requestFocus()
        tracking.setText("K10003")
        screen.view<EditText>(R.id.auditComment).requestFocus()
        settle()
        assertEquals("2", screen.view<TextView>(R.id.cardCountViewText).text.toString())
    }

    @Test
    fun withoutConditionsTheSaveAsksForOne() {
        server.close()
        // The regex matches from the inspectCodes key up to its first closing bracket and replaces
        // the list with an empty one, so the load fills no conditions.
        server = StandInServer { it.replace(Regex("\"inspectCodes\": \\[[^\\]]*\\]"), "\"inspectCodes\": []") }
        val screen = audit()
        screen.click(R.id.validateReceiveButton3)
        assertEquals("Asset condition must be selected", latestDialogMessage())
    }

    @Test
    fun lastScannedShowsTheUsersLastCountOnTheCard() {
        val screen = audit()
        // Menu item 4 shows the user's last count on the card; before any save it has nothing to
        // show.
        shadowOf(screen).clickMenuItem(4)
        settle()
        assertEquals("Nothing to show", latestDialogMessage())
        screen.type(R.id.auditLocationEdit, "AKL-L1")
        screen.type(R.id.trackingNo, "K10006")
        screen.type(R.id.auditComment, "Toner low")
        screen.click(R.id.validateReceiveButton3)
        settle()
        shadowOf(screen).clickMenuItem(4)
        settle()
        // Condition is FAIR, the first loaded condition, because a spinner selects position 0 when
        // nothing is chosen. startsWith leaves out the time after "Scanned:".
        assertTrue(latestDialogMessage()!!.startsWith("Audit Card:AKL-OFFICE\nLocation:AKL-L1\nTracking No:K10006\nAsset No:KH-0006\n" +
            "Description:HP LaserJet Pro M404dn printer\nQuantity:1\nCondition:FAIR\nComment:Toner low\nScanned:"))
    }

    @Test
    fun assetImagesOpensTheImagesOfTheTrackingNumber() {
        val screen = audit()
        // Menu item 2 opens Asset Images, which first needs a tracking number.
        shadowOf(screen).clickMenuItem(2)
        assertEquals("Enter a tracking number first", latestDialogMessage())
        screen.type(R.id.trackingNo, "K10001")
        shadowOf(screen).clickMenuItem(2)
        val images = followTo(screen, AssetImagesActivity::class.java)
        shadowOf(images).clickMenuItem(0)
        settle()
        assertEquals("Front", images.view<EditText>(R.id.imagenameEditText).text.toString())
        assertEquals("image 1/2", images.view<TextView>(R.id.imageCounttextView).text.toString())
    }

    @Test
    fun addLocationValidatesAndSavesANewLocationOnTheCard() {
        val screen = audit()
        select(screen.view(R.id.auditCardSpinner), "AKL-YARD")
        // Menu item 1 opens Add New Location with the selected card, AKL-YARD, shown at the top.
        shadowOf(screen).clickMenuItem(1)
        val add = followTo(screen, AddNewLocationActivity::class.java)
        assertEquals("AKL-YARD", add.view<TextView>(R.id.auditCard).text.toString())
        add.type(R.id.auditLocationEdit, "AKL-SHED")
        add.click(R.id.validateLocationButton)
        settle()
        // AKL-SHED is not yet on AKL-YARD, so validation is refused. After the save, the same
        // validation shows its description, Tool shed.
        assertEquals("Server error: Location AKL-SHED is not on audit card AKL-YARD", latestDialogMessage())
        add.type(R.id.newDesc, "Tool shed")
        add.click(R.id.saveNewLocationButton)
        settle()
        assertEquals("New location successfully saved.", ShadowToast.getTextOfLatestToast())
        add.type(R.id.auditLocationEdit, "AKL-SHED")
        add.click(R.id.validateLocationButton)
        settle()
        assertEquals("Tool shed", latestDialogMessage())
    }

    @Test
    fun addLocationAsksForCodeAndDescriptionAndRefusesACodeOnTheCard() {
        val screen = open("Asset Audit", AuditActivity::class.java)
        shadowOf(screen).clickMenuItem(1)
        // Before the load, no card is selected, so Add New Location is refused.
        assertEquals("Select an audit card first", latestDialogMessage())
        shadowOf(screen).clickMenuItem(0)
        settle()
        shadowOf(screen).clickMenuItem(1)
        val add = followTo(screen, AddNewLocationActivity::class.java)
        add.click(R.id.saveNewLocationButton)
        assertEquals("A location must be entered", latestDialogMessage())
        add.type(R.id.auditLocationEdit, "AKL-L1")
        add.click(R.id.saveNewLocationButton)
        assertEquals("A location description must be entered", latestDialogMessage())
        add.type(R.id.newDesc, "Lobby")
        add.click(R.id.saveNewLocationButton)
        settle()
        // After the load, AKL-OFFICE, the first card, is the selected one, and AKL-L1 is already
        // on it.
        assertEquals("Server error: Location AKL-L1 is already on audit card AKL-OFFICE", latestDialogMessage())
    }

    /** The rows of a list as "label: value", laid out one by one as the user scrolls. */
    private fun RecyclerView.rows(): List<String> = (0 until adapter!!.itemCount).map { row(it).let { it
        .findViewById<TextView>(R.id.itemName)!!.text.toString() + ": " + it.findViewById<TextView>(R.id.itemDescription)!!.text } }

    /**
     * Scrolling and idling lets the RecyclerView bind position i; if it still has no holder, the
     * !! fails the test.
     */
    private fun RecyclerView.row(i: Int): android.view.View {
        scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun auditStatusListsTheCardsSummary() {
        val screen = open("Asset Audit Status", AuditStatusActivity::class.java)
        shadowOf(screen).clickMenuItem(0)
        settle()
        assertEquals(listOf("AKL-OFFICE", "AKL-SITES", "AKL-YARD"), screen.view<Spinner>(R.id.auditCardSpinner).items())
        screen.click(R.id.validateLocationButton)
        settle()
        // The totals add up the location rows: 2 + 2 expected = 4, 1 + 0 scanned = 1, and 1 + 2
        // unscanned = 3.
        assertEquals(listOf("Audit Card: AKL-OFFICE (AKL-2024-11) Open",
            "AKL-L1 Level 1 open-plan office: Expected 2, scanned 1, unscanned 1",
            "AKL-L3 Level 3 meeting rooms: Expected 2, scanned 0, unscanned 2",
            "Total expected: 4", "Total scanned: 1", "Scanned, not expected: 0", "Total unscanned: 3"),
            screen.view<RecyclerView>(R.id.auditStatusRecyclerView).rows())
    }

    @Test
    fun unscannedAssetsListsTheUnscannedAndShowsOneOrItsImages() {
        // This test logs in as admin, not jsmith, before opening Unscanned Assets.
        val menu = startLoggedIn(server, "admin", "Admin#2024", "Kestrel Holdings", "AKL")
        val screen = openMenuItem(menu, "Unscanned Assets", AuditDetailActivity::class.java)!!
        shadowOf(screen).clickMenuItem(0)
        settle()
        select(screen.view(R.id.auditCardSpinner), "AKL-YARD")
        screen.click(R.id.validateLocationButton)
        settle()
        val list = screen.view<RecyclerView>(R.id.auditStatusRecyclerView)
        assertEquals(listOf("K10004: Steel pallet racking bay 2.7 m (expected at AKL-WH)",
            "K10001: Toyota Hilux SR5 2.8D double-cab ute (expected at AKL-YARD)"), list.rows())
        // A click on a row shows that asset's details. A long click opens its images, with Add and
        // Delete disabled.
        list.row(0).performClick()
        settle()
        assertTrue(latestDialogMessage()!!.startsWith("Tracking No:K10004\nAsset No:KH-0004\n"))
        list.row(1).performLongClick()
        val images = followTo(screen, AssetImagesActivity::class.java)
        assertEquals("K10001", images.view<EditText>(R.id.tracking_no).text.toString())
        assertFalse(images.view<android.widget.Button>(R.id.addbutton).isEnabled)
        assertFalse(images.view<android.widget.Button>(R.id.deletebutton).isEnabled)
        shadowOf(images).clickMenuItem(0)
        settle()
        assertEquals("image 1/2", images.view<TextView>(R.id.imageCounttextView).text.toString())
    }

    @Test
    fun unscannedAssetsLeftWhileItsCardsLoadShowsNothingAfterwards() {
        server.close()
        // A 500 ms reply delay keeps the card list request in flight while the screen is torn
        // down.
        server = StandInServer { it.replaceFirst("{", "{\"replyDelayMs\": 500,") }
        val menu = startLoggedIn(server, "admin", "Admin#2024", "Kestrel Holdings", "AKL")
        val screen = openMenuScreen(menu, "Unscanned Assets", AuditDetailActivity::class.java)!!
        // The latest dialog and toast are recorded before the load, so assertSame can show that no
        // new ones appeared afterwards.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val toast = ShadowToast.getLatestToast()
        shadowOf(screen.get()).clickMenuItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        // The screen is paused, stopped and destroyed before the delayed reply arrives.
        screen.pause().stop().destroy()
        // The test waits until the server has received the card list request, and then settles so
        // the late reply is delivered to the destroyed screen.
        waitUntil { server.requests().any { "JSONGetAuditCardListForAdmin" in it } }
        settle()
        // The late reply does not fill the spinner of the destroyed screen.
        assertNull(screen.get().view<Spinner>(R.id.auditCardSpinner).adapter)
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertSame(toast, ShadowToast.getLatestToast())
    }
}
