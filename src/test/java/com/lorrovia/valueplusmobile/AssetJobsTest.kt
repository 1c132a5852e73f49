/*
 * Walks through asset maintenance, enquiry, browse and images from the main menu, logged in as
 * admin, against a StandInServer whose replies are delayed by 200 ms. One main menu is started per
 * test and kept in menu, so later screens open from it without a second login. Recorded dialogs
 * are cleared before each screen opens. Helpers turn form state into comparable strings: fields
 * gives the family fields as hint=value, spinners gives the four lookup selections, and rows gives
 * row texts after scrolling each row into view. Tests that need other data close the server and
 * start one with an edited configuration.
 */
package com.lorrovia.valueplusmobile

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.lorrovia.valuemobile.ui.CameraActivity
import com.lorrovia.valueplusmobile.ui.AssetBrowseActivity
import com.lorrovia.valueplusmobile.ui.AssetEnquiryActivity
import com.lorrovia.valueplusmobile.ui.AssetImagesActivity
import com.lorrovia.valueplusmobile.ui.AssetMaintenanceActivity
import com.lorrovia.valueplusmobile.ui.VPMainMenuActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Asset maintenance, enquiry, browse and images, from the app's start against the stand-in server,
 * on a phone-sized screen (Robolectric's default 320x470 leaves the enquiry's history list no room).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AssetJobsTest {
    /**
     * Some tests reassign this field to a reconfigured server; stopServer closes whichever one is
     * current.
     */
    private lateinit var server: StandInServer

    /**
     * Replies take 200 ms, as from a distant server: a fetch's family selection is then heard at the
     * next layout, while the fetch is still loading (as on a device), not after it.
     */
    @Before fun startServer() { server = StandInServer { it.replaceFirst("{", "{\"replyDelayMs\": 200,") } }

    /** FileProvider keeps the file roots of its first use in the JVM; each test has its own files folder. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After fun stopServer() = server.close()

    /**
     * This is null until the first open. Because JUnit makes a new instance per test, each test
     * logs in once with its own server.
     */
    private var menu: VPMainMenuActivity? = null

    /** The screen the main menu's [item] opens, logged in as admin to Kestrel Holdings AKL on first use. */
    private fun <T : Activity> open(item: String, cls: Class<T>): T {
        // The elvis both starts and caches the menu, so only the first open in a test logs in.
        val m = menu ?: startLoggedIn(server, "admin", "Admin#2024", "Kestrel Holdings", "AKL").also { menu = it }
        // Clearing recorded dialogs here keeps a dialog left by an earlier screen from being read
        // as this screen's.
        ShadowAlertDialog.reset()
        return openMenuItem(m, item, cls)!!
    }

    /** Asset Maintenance with its lookups loaded (and the first family's fields built). */
    private fun maintenance(): AssetMaintenanceActivity = open("Asset Maintenance", AssetMaintenanceActivity::class.java).also { m ->
        waitUntil { m.binding.familySpinner.adapter != null && m.binding.familyvalues.childCount > 0 }
    }

    /**
     * Selects [item] as the spinner's dropdown does on a device: the listener hears it once, at
     * layout (TestSupport's select also calls it at once, through Robolectric's AbsSpinner shadow).
     */
    private fun choose(spinner: Spinner, item: String) {
        // The index comes from the spinner's item texts, and animate is false.
        spinner.setSelection(spinner.items().indexOf(item), false)
        // Idling the main looper runs the pending layout, so the listener has heard the selection
        // before choose returns.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }


    /** The family fields as "hint=value". */
    private fun AssetMaintenanceActivity.fields() = binding.familyvalues.children.map { it as TextInputLayout }
        .map { "${it.hint}=${it.editText!!.text}" }.toList()


    /** Types [number] into the field [id] (asset or tracking number), clicks "Fetch" and waits for the asset. */
    private fun AssetMaintenanceActivity.fetch(number: String, id: Int = R.id.assetNo) {
        type(id, number)
        click(R.id.fetchbutton)
        // Waiting for the delete button alone is not enough, because the family fields can still
        // be blank while the delayed reply loads. The wait also needs a field with text after its
        // "=". An asset without family values never meets this condition, which is why the KH-0700
        // test clicks Fetch itself.
        waitUntil { binding.deletebutton.visibility == View.VISIBLE && fields().any { !it.endsWith("=") } }
    }

    /**
     * This sets values by position onto the family fields in layout order. values needs at least
     * as many entries as there are fields, otherwise values[i] throws.
     */
    private fun AssetMaintenanceActivity.fill(vararg values: String) =
        binding.familyvalues.children.forEachIndexed { i, f -> (f as TextInputLayout).editText!!.setText(values[i]) }

    /**
     * The order is inspect code, cost centre, category, family, which is the order the tests'
     * expected lists use.
     */
    private fun AssetMaintenanceActivity.spinners() = with(binding) {
        listOf(inspectCodeSpinner, costCentreSpinner, categorySpinner, familySpinner).map { "${it.selectedItem}" }
    }

    /** The texts of a list's rows, scrolled to one by one (their itemName and itemDescription, where present). */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // Idling lets the scroll lay out and bind row i. Without it,
        // findViewHolderForAdapterPosition can return null and the !! fails.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val row = list.findViewHolderForAdapterPosition(i)!!.itemView
        // listOfNotNull skips whichever of the two TextViews a row layout lacks; the ones present
        // are joined with " | ".
        listOfNotNull(row.findViewById<TextView>(R.id.itemName), row.findViewById<TextView>(R.id.itemDescription)).joinToString(" | ") { "${it.text}" }
    }


    @Test
    fun maintenanceFillsTheFourLookupsAndAFamilyAddsItsDisplayedFields() {
        val m = maintenance()
        assertEquals(listOf("FAIR", "GOOD", "NEW", "POOR"), m.binding.inspectCodeSpinner.items())
        assertEquals(listOf("CC100", "CC200", "CC300", "CC400"), m.binding.costCentreSpinner.items())
        assertEquals(listOf("CE", "FF", "MV", "PE"), m.binding.categorySpinner.items())
        assertEquals(listOf("FURN", "IT", "PLANT", "VEH"), m.binding.familySpinner.items())
        choose(m.binding.familySpinner, "IT")
        // The test waits for the count to reach 3, because the IT family's fields are rebuilt only
        // after the selection is heard.
        waitUntil { m.fields().size == 3 }
        assertEquals(listOf("Manufacturer=", "Model=", "Operating system="), m.fields())
    }

    @Test
    fun fetchByTrackingNumberShowsTheAssetItsLookupsAndFamilyValues() {
        val m = maintenance()
        // Passing R.id.trackingNo makes fetch type into the tracking number field instead of the
        // asset number.
        m.fetch("K10002", R.id.trackingNo)
        assertEquals(listOf("KH-0002", "Dell Latitude 5440 laptop", "5", "Active", "AKL-L3"),
            with(m.binding) { listOf(assetNo, description, quantity, status, location) }.map { "${it.text}" })
        assertEquals(listOf("NEW", "CC400", "CE", "IT"), m.spinners())
        assertEquals(listOf("Manufacturer=Dell", "Model=Latitude 5440", "Operating system=Windows 11 Pro"), m.fields())
    }

    @Test
    fun fetchWithBothNumbersBlankAsksForThemAndAnUnknownNumberShowsTheRefusal() {
        val m = maintenance()
        // Both numbers are blank here. The unknown asset number KH-9999 then reaches the server,
        // and its refusal is shown prefixed with "Server error:".
        assertEquals("An asset number or a tracking number must be provided", dialogAfter { m.click(R.id.fetchbutton) })
        m.type(R.id.assetNo, "KH-9999")
        assertEquals("Server error: Unknown asset number KH-9999 in Kestrel Holdings", dialogAfter { m.click(R.id.fetchbutton) })
    }

    @Test
    fun addSavesTheFormAsANewAssetThatAFetchShows() {
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        val m = maintenance()
        m.click(R.id.addbutton)
        m.type(R.id.assetNo, "KH-0500")
        m.type(R.id.trackingNo, "K10500")
        m.type(R.id.description, "Bosch rotary hammer drill")
        m.type(R.id.quantity, "4")
        // The family is chosen last; picking PLANT rebuilds the family fields, which are waited
        // for and then filled.
        for ((spinner, item) in with(m.binding) { listOf(inspectCodeSpinner to "NEW", costCentreSpinner to "CC200", categorySpinner to "PE", familySpinner to "PLANT") })
            choose(spinner, item)
        waitUntil { m.fields() == listOf("Manufacturer=", "Model=", "Hours run=") }
        m.fill("Bosch", "GBH 2-28", "0")
        assertEquals("Successfully saved the new asset", dialogAfter { m.click(R.id.saveButton) })
        // After the save, the form shows the status Active even though no status was typed.
        assertEquals("Active", "${m.binding.status.text}")

        // A fresh maintenance screen is opened from the cached menu, so the values checked below
        // come back from the server and not from the form just saved.
        val again = maintenance()
        again.fetch("KH-0500")
        assertEquals(listOf("K10500", "Bosch rotary hammer drill", "4"), with(again.binding) { listOf(trackingNo, description, quantity) }.map { "${it.text}" })
        assertEquals(listOf("NEW", "CC200", "PE", "PLANT"), again.spinners())
        assertEquals(listOf("Manufacturer=Bosch", "Model=GBH 2-28", "Hours run=0"), again.fields())
    }

    @Test
    fun aSaveSendsTheDeviceLocationThatBrowseThenFindsTheAssetAt() {
        grantLocation()
        setDeviceLocation(-43.5321, 172.6362)
        val m = maintenance()
        m.click(R.id.addbutton)
        m.type(R.id.assetNo, "KH-0600")
        m.type(R.id.description, "Site container")
        assertEquals("Successfully saved the new asset", dialogAfter { m.click(R.id.saveButton) })

        val browse = open("Asset Browse", AssetBrowseActivity::class.java)
        // A range of 20 around the device location lists only KH-0600, the asset just saved there.
        browse.type(R.id.range, "20")
        browse.click(R.id.enquireTrackingNoButton)
        waitUntil { browse.binding.assetListRecyclerView.adapter != null }
        // Each row's text from " added" onwards is cut off before comparing.
        assertEquals(listOf("KH-0600 | Site container Active"), rows(browse.binding.assetListRecyclerView).map { it.substringBefore(" added") })
    }

    @Test
    fun editSavesTheChangedFieldsOfTheFetchedAsset() {
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        val m = maintenance()
        m.fetch("KH-0001")
        m.type(R.id.description, "Toyota Hilux SR5 ute (fleet 7)")
        m.type(R.id.quantity, "2")
        choose(m.binding.inspectCodeSpinner, "FAIR")
        m.fill("Toyota", "Hilux SR5", "2020")
        assertEquals("Successfully saved changes to the asset", dialogAfter { m.click(R.id.saveButton) })

        val again = maintenance()
        again.fetch("KH-0001")
        assertEquals(listOf("Toyota Hilux SR5 ute (fleet 7)", "2"), listOf(again.binding.description, again.binding.quantity).map { "${it.text}" })
        // Cost centre, category and family keep KH-0001's fetched values; only the inspect code
        // changed, to FAIR.
        assertEquals(listOf("FAIR", "CC200", "MV", "VEH"), again.spinners())
        // KH-0001 is in VEH, whose fields are Make, Model and Year, so the three filled values
        // land there.
        assertEquals(listOf("Make=Toyota", "Model=Hilux SR5", "Year=2020"), again.fields())
    }

    @Test
    fun editSavesTheValuesOfTheFamilyThatAnAssetWithoutFamilyValuesMovesTo() {
        server.close()
        // The server is restarted with an added GEN family that has no lines, and an added asset
        // KH-0700 in that family. The fetched asset therefore shows no family fields until IT is
        // chosen.
        server = StandInServer { it.replaceFirst("{", "{\"replyDelayMs\": 200,")
            .replace("\"families\": [", "\"families\": [{\"Family\": \"GEN\", \"Description\": \"General\", \"Lines\": []},")
            .replace("\"assets\": [", "\"assets\": [{\"CompanyName\": \"Kestrel Holdings\", \"BranchName\": \"AKL\", \"AssetNo\": \"KH-0700\", " +
                "\"TrackingNo\": \"K10700\", \"Description\": \"Dell 24in monitor\", \"AssetStatus\": \"Active\", \"Family\": \"GEN\", \"Category\": \"CE\", " +
                "\"CostCentre\": \"CC400\", \"InspectCode\": \"GOOD\", \"Quantity\": 1, \"Location\": \"AKL-L1\"},") }
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        val m = maintenance()
        m.type(R.id.assetNo, "KH-0700")
        // Fetch is clicked directly, because fetch's wait for a filled family field would never
        // end for an asset in GEN.
        m.click(R.id.fetchbutton)
        waitUntil { m.binding.deletebutton.visibility == View.VISIBLE }
        choose(m.binding.familySpinner, "IT")
        waitUntil { m.fields().size == 3 }
        m.fill("Dell", "P2423D", "n/a")
        assertEquals("Successfully saved changes to the asset", dialogAfter { m.click(R.id.saveButton) })
    }

    @Test
    fun editSavesEveryFieldOfTheFamilyThatTheAssetMovesTo() {
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        val m = maintenance()
        m.fetch("KH-0004")
        // KH-0004 moves to PLANT. Reading it back after the save shows that every field of the new
        // family was stored.
        choose(m.binding.familySpinner, "PLANT")
        waitUntil { m.fields().size == 3 }
        m.fill("Dexion", "Speedlock P90", "0")
        assertEquals("Successfully saved changes to the asset", dialogAfter { m.click(R.id.saveButton) })

        val again = maintenance()
        again.fetch("KH-0004")
        assertEquals(listOf("Manufacturer=Dexion", "Model=Speedlock P90", "Hours run=0"), again.fields())
    }

    @Test
    fun deleteRemovesTheFetchedAssetAndCancelClearsTheForm() {
        val m = maintenance()
        m.fetch("KH-0003")
        m.click(R.id.deletebutton)
        // A finished delete hides the delete button and clears the asset number. Fetching KH-0003
        // again is then refused as unknown.
        waitUntil { m.binding.deletebutton.visibility == View.GONE }
        assertEquals("", "${m.binding.assetNo.text}")
        m.type(R.id.assetNo, "KH-0003")
        assertEquals("Server error: Unknown asset number KH-0003 in Kestrel Holdings", dialogAfter { m.click(R.id.fetchbutton) })

        m.fetch("KH-0004")
        // Cancel empties the number and description fields and returns the buttons to the start
        // state: Fetch and Add shown, Save, Delete and Images gone.
        m.click(R.id.cancel_button)
        assertEquals(listOf("", "", ""), with(m.binding) { listOf(assetNo, trackingNo, description) }.map { "${it.text}" })
        assertEquals(listOf("Material=", "Colour="), m.fields())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE),
            with(m.binding) { listOf(fetchbutton, addbutton, saveButton, deletebutton, imagesButton) }.map { it.visibility })
    }

    @Test
    fun deleteTakesTheDeletedAssetSentAsTheReplysContent() {
        server.close()
        // The server is restarted with JSONDoDeleteAsset listed in contentReplies. The test
        // expects the delete to complete without any dialog.
        server = StandInServer { it.replaceFirst("{", "{\"replyDelayMs\": 200, \"contentReplies\": [\"JSONDoDeleteAsset\"],") }
        val m = maintenance()
        m.fetch("KH-0003")
        m.click(R.id.deletebutton)
        // The wait ends on either outcome, so an unexpected dialog shows up as a failed assertion
        // rather than a timeout.
        waitUntil { m.binding.deletebutton.visibility == View.GONE || latestDialogMessage() != null }
        assertEquals(null, latestDialogMessage())
        assertEquals("", "${m.binding.assetNo.text}")
    }

    @Test
    fun enquiryShowsTheAssetsDetailsAndItsHistoryNewestFirst() {
        val e = open("Asset Enquiry", AssetEnquiryActivity::class.java)
        e.type(R.id.trackingNo, "K10001")
        e.click(R.id.enquireTrackingNoButton)
        // The enquiry reply arrives after the delay, so the test waits for the status text to
        // fill.
        waitUntil { e.view<TextView>(R.id.sendStatusView).text.isNotEmpty() }
        assertEquals("Asset: KH-0001 Toyota Hilux SR5 2.8D double-cab ute\nStatus: Active\nCurrent Location: AKL-YARD\n" +
            "Alternate No: FLT-017\nProduct Serial: MR0HA3CD600512345\nQuantity: 1", e.view<TextView>(R.id.sendStatusView).text.toString())

        e.click(R.id.enquireHistoryButton)
        val list = e.view<RecyclerView>(R.id.assetHistoryRecyclerView)
        waitUntil { list.adapter?.itemCount == 3 }
        // Only each row's first line is compared. With the newest first, the Added entry comes
        // last.
        assertEquals(listOf("Maintenance Edited asset (Changed inspect code) ", "Location Transfer Completed asset (Moved to the yard for fleet parking) ",
            "Maintenance Added asset  "), rows(list).map { it.lines().first() })
    }

    @Test
    fun browseListsTheAssetsWithinTheRangeOfTheDeviceAndARowOpensItsMaintenance() {
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        val browse = open("Asset Browse", AssetBrowseActivity::class.java)
        browse.type(R.id.range, "150")
        browse.click(R.id.enquireTrackingNoButton)
        val list = browse.binding.assetListRecyclerView
        waitUntil { list.adapter != null }
        // Rows are compared by asset number only, which is the text before the first " |", in the
        // order the list shows them.
        assertEquals(listOf("KH-0011", "KH-0006", "KH-0001"), rows(list).map { it.substringBefore(" |") })

        // Clicking the second row, KH-0006, opens maintenance for that asset.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val m = followTo(browse, AssetMaintenanceActivity::class.java)
        assertEquals("KH-0006", "${m.binding.assetNo.text}")
    }

    @Test
    fun imagesLoadPageAndAddACapturedImageThatNeedsAName() {
        grantLocation()
        setDeviceLocation(-36.8481, 174.7641)
        grantCamera()
        val m = maintenance()
        m.fetch("KH-0001")
        val images = m.openImages()
        // KH-0001 starts with two images, and the first one, Front, is shown after the load.
        assertEquals(listOf("Front", "image 1/2"), images.shown())
        assertTrue(images.binding.imageView.drawable is BitmapDrawable)
        images.click(R.id.nextbutton)
        assertEquals(listOf("Odometer", "image 2/2"), images.shown())
        images.click(R.id.prevbutton)
        assertEquals(listOf("Front", "image 1/2"), images.shown())

        images.click(R.id.addbutton)
        // Robolectric does not launch the started activity. The camera screen is therefore built
        // from the recorded intent, and its result is handed back with receiveResult.
        val request = shadowOf(images).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get()
        camera.click(R.id.fabCamera)
        shadowOf(images).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // Once an image is captured, the add button becomes Save and needs a name.
        assertEquals("Save", images.buttonText(R.id.addbutton))
        // A name of a single space is refused, just as an empty name would be.
        images.type(R.id.imagenameEditText, " ")
        assertEquals("A unique image name must be entered", dialogAfter { images.click(R.id.addbutton) })
        images.type(R.id.imagenameEditText, "Rear")
        images.click(R.id.addbutton)
        // The saved image is shown as the last of three. Reopening Images shows the first of
        // three, which confirms the count came from the server.
        waitUntil { images.shown() == listOf("Rear", "image 3/3") }
        assertEquals(listOf("Front", "image 1/3"), m.openImages().shown())
    }

    @Test
    fun imagesDeleteRemovesTheShownImage() {
        val m = maintenance()
        m.fetch("KH-0001")
        val images = m.openImages()
        images.click(R.id.nextbutton)
        // Deleting the second image, Odometer, leaves Front as the only image.
        images.click(R.id.deletebutton)
        waitUntil { images.shown() == listOf("Front", "image 1/1") }
        assertEquals(listOf("Front", "image 1/1"), m.openImages().shown())
    }

    /** Asset Maintenance's "Images" for the fetched asset, with the menu's load done. */
    private fun AssetMaintenanceActivity.openImages(): AssetImagesActivity {
        click(R.id.images_button)
        val images = followTo(this, AssetImagesActivity::class.java)
        // Menu item 0 runs the load. The count text stays empty until the load finishes, which is
        // what the wait watches for.
        shadowOf(images).clickMenuItem(0)
        waitUntil { images.binding.imageCounttextView.text.isNotEmpty() }
        return images
    }

    private fun AssetImagesActivity.shown() = listOf("${binding.imagenameEditText.text}", "${binding.imageCounttextView.text}")

    @Test
    fun imagesNeedAnAssetOrTrackingNumber() {
        val m = maintenance()
        // After Add, both numbers are blank, so Images is refused.
        m.click(R.id.addbutton)
        assertEquals("Enter an asset number or/and a tracking number first", dialogAfter { m.click(R.id.images_button) })
    }
}
