/*
 * Drives the Allocate and Deallocate screens from the main menu, logged in as jsmith, against a
 * StandInServer that is started before each test and closed after it. Location permission is
 * granted and the device location is set before each test. Each test opens its screen through
 * open, types into fields by resource id and clicks. It then reads the result from the
 * sendStatusView text or from the latest dialog. The validate and deallocate helpers each bundle
 * the entries and the click of one round trip, so a test reads as a sequence of user actions and
 * checked replies.
 */
package com.lorrovia.valueplusmobile

import android.widget.TextView
import com.lorrovia.valueplusmobile.ui.AllocateActivity
import com.lorrovia.valueplusmobile.ui.DeAllocateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Allocation and deallocation of an asset's quantity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AllocationJobsTest {
    /**
     * JUnit makes a new instance for each test, and startServer assigns this field before any test
     * body runs. Every test therefore starts from the server's initial data, such as K10002 having
     * 2 of its 5 allocated under allocation 1001.
     */
    private lateinit var server: StandInServer

    @Before fun startServer() {
        server = StandInServer()
        grantLocation()
        setDeviceLocation(-36.8485, 174.7633)
    }
    @After fun stopServer() = server.close()

    /**
     * Every call logs in anew and opens the named menu item. The !! fails the test at once if
     * openMenuItem gives null instead of an activity of cls.
     */
    private fun <T : android.app.Activity> open(item: String, cls: Class<T>): T =
        openMenuItem(startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL"), item, cls)!!

    /**
     * Both screens share the trackingNo, validateReceiveButton and sendStatusView ids, so this one
     * helper serves both.
     */
    private fun android.app.Activity.validate(trackingNo: String): String {
        type(R.id.trackingNo, trackingNo)
        // The status is cleared before the click, so the returned text comes only from this
        // validation's reply. Without the reset, an earlier unchanged result could pass for a new
        // one.
        view<TextView>(R.id.sendStatusView).text = ""
        click(R.id.validateReceiveButton)
        settle()
        return view<TextView>(R.id.sendStatusView).text.toString()
    }


    @Test
    fun allocateShowsTheAssetAndRecordsANewAllocation() {
        val screen = open("Allocate", AllocateActivity::class.java)
        assertEquals(
            "Asset: KH-0002 Dell Latitude 5440 laptop\nQuantity: 5\nQuantity allocated: 2\nCurrent Location: AKL-L3\n" +
                "Allocation No: 1001\nStatus: Open\nAllocated Entity: ENT-PROJ\nAllocated Contract: CT-2024-17\n" +
                "Allocated Customer: Harbour Bridge Refit\nAllocated Location: AKL-L3\nAllocated Doc Type: JOB\nAllocated Doc Ref: JOB-5512",
            screen.validate("K10002"))
        // K10002 has quantity 5 with 2 allocated, which leaves 3 free. Allocating 3 to ENT-FIELD
        // makes 2 + 3 = 5 allocated.
        screen.type(R.id.dstEntityEdit, "ENT-FIELD")
        screen.type(R.id.dstQuantityEdit, "3")
        screen.type(R.id.dstComment, "Survey crew")
        screen.click(R.id.saveAuditButton)
        settle()
        assertEquals("Asset allocation complete", latestDialogMessage())
        // A completed save leaves the status text empty.
        assertEquals("", screen.view<TextView>(R.id.sendStatusView).text.toString())
        val after = screen.validate("K10002")
        assertEquals(true, after.contains("Quantity allocated: 5\n"))
        // endsWith checks that the new allocation is listed last and is numbered 1003.
        assertEquals(true, after.endsWith("Allocation No: 1003\nStatus: Open\nAllocated Entity: ENT-FIELD"))
    }

    @Test
    fun deallocateReducesThenEndsAnAllocation() {
        val screen = open("Deallocate", DeAllocateActivity::class.java)
        assertEquals(true, screen.validate("K10002").contains("Quantity allocated: 2\nCurrent Location: AKL-L3\nAllocation No: 1001\n"))
        // Taking 1 of allocation 1001's 2 leaves 1 allocated. The later call with a blank quantity
        // then ends the allocation, and with nothing allocated the validation text stops after
        // Current Location.
        screen.deallocate("1001", "1")
        assertEquals("Asset deallocation complete", latestDialogMessage())
        assertEquals(true, screen.validate("K10002").contains("Quantity allocated: 1\nCurrent Location: AKL-L3\nAllocation No: 1001\n"))
        screen.deallocate("1001", "")
        assertEquals("Asset deallocation complete", latestDialogMessage())
        assertEquals("Asset: KH-0002 Dell Latitude 5440 laptop\nQuantity: 5\nQuantity allocated: 0\nCurrent Location: AKL-L3",
            screen.validate("K10002"))
    }

    /**
     * Unlike validate, this does not clear sendStatusView, because its callers read the outcome
     * from latestDialogMessage. trackingNo defaults to K10002, the asset that every test here
     * uses.
     */
    private fun android.app.Activity.deallocate(allocNo: String, quantity: String, trackingNo: String = "K10002") {
        type(R.id.trackingNo, trackingNo)
        type(R.id.dstAllocNoEdit, allocNo)
        type(R.id.dstQuantityEdit, quantity)
        click(R.id.saveAuditButton)
        settle()
    }

    @Test
    fun deallocateRefusesABlankAllocationNumberAndMoreThanIsAllocated() {
        val screen = open("Deallocate", DeAllocateActivity::class.java)
        screen.deallocate("", "1")
        assertEquals("Please provide an allocation number", latestDialogMessage())
        // Asking for 3 from allocation 1001, which holds 2, is refused by the server, and the
        // tracking number stays in the form.
        screen.deallocate("1001", "3")
        assertEquals("Server error: Cannot deallocate 3 from allocation 1001: only 2 allocated", latestDialogMessage())
        assertEquals("K10002", screen.view<TextView>(R.id.trackingNo).text.toString())
    }

    @Test
    fun allocateRefusesMoreThanTheFreeQuantityAndAnUnknownTrackingNumber() {
        val screen = open("Allocate", AllocateActivity::class.java)
        screen.type(R.id.trackingNo, "K10002")
        screen.type(R.id.dstEntityEdit, "ENT-FIELD")
        // 4 exceeds the free quantity: 5 in total minus 2 already allocated leaves 3.
        screen.type(R.id.dstQuantityEdit, "4")
        screen.click(R.id.saveAuditButton)
        settle()
        assertEquals("Server error: Cannot allocate 4 of asset KH-0002 (tracking no K10002): quantity 5, already allocated 2, free 3", latestDialogMessage())
        // validate's returned text is ignored here, because the refusal for an unknown number
        // arrives as a dialog.
        screen.validate("K99999")
        assertEquals("Server error: Unknown tracking number K99999 in Kestrel Holdings", latestDialogMessage())
    }
}
