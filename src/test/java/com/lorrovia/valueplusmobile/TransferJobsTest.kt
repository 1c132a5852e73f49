/*
 * Robolectric tests that drive the asset transfer screens end to end against a seeded server: each
 * test opens one menu item logged in at a company and branch, types a tracking number and other
 * fields, clicks Validate, Send, Receive, Transfer or Despatch, and compares the exact text shown
 * or the message of the dialog that follows. [open] keeps one server for the whole test, so later
 * steps see what earlier ones changed. That is how a test checks that a second lookup is refused
 * once a send or receipt has gone through. The helpers tell a refusal from success by comparing
 * the latest AlertDialog with the one seen before the click, and they wait in loops because
 * replies arrive asynchronously. Per-test seeds edit the JSON seed as raw text, replacing the
 * literal "transfersInTransit": [ or the first {, so they depend on that exact text being in the
 * base seed.
 */
package com.lorrovia.valueplusmobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valueplusmobile.ui.BranchTransferReceiveActivity
import com.lorrovia.valueplusmobile.ui.BranchTransferSendActivity
import com.lorrovia.valueplusmobile.ui.CompanyTransferReceiveActivity
import com.lorrovia.valueplusmobile.ui.CompanyTransferSendActivity
import com.lorrovia.valueplusmobile.ui.CompanyTransferStatusActivity
import com.lorrovia.valueplusmobile.ui.FinalDespatchActivity
import com.lorrovia.valueplusmobile.ui.LocationTransferActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Inter-company and inter-branch despatch, receipt and status, location transfer and final despatch. */
@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {

    /** A stand-in server (seed changed by [seed]), the device located, and [user] logged in at [company] [branch]. */
    private fun <T : Activity> open(
        item: String, cls: Class<T>, user: String = "jsmith", company: String = "Kestrel Holdings", branch: String = "AKL",
        seed: (String) -> String = { it }, job: (T) -> Unit
    ) = StandInServer(seed).use { server ->
        grantLocation()
        // The location fix and the grant above are made before login so location is already on and
        // permitted; the last final-despatch test undoes both to see the screen refuse.
        setDeviceLocation(-36.8485, 174.7633)
        // Only the two users in this map have passwords, so any other [user] gives null and the !!
        // fails the test before any screen opens.
        val password = mapOf("jsmith" to "Kestrel-77", "admin" to "Admin#2024")[user]!!
        // A null from openMenuItem fails here with a NullPointerException before [job] runs; [use]
        // closes the server whether [job] returns or throws, so no state carries over between
        // tests.
        job(openMenuItem(startLoggedIn(server, user, password, company, branch), item, cls)!!)
    }


    /**
     * Clicks [button], answers YES to its confirmation, runs [whilePending] before the work it started
     * ends, and returns the message that follows.
     */
    private fun Activity.confirmed(button: String, whilePending: () -> Unit = {}): String? {
        clickText(button)
        // The block confirms, runs the looper, then calls [whilePending]; dialogAfter supplies the
        // message of the dialog the block leads to, which is a refusal just as often as a success.
        return dialogAfter {
            // The click on [button] must have raised a confirmation dialog; if none was ever
            // shown, the !! fails the test.
            ShadowAlertDialog.getLatestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the work the YES click posted, so [whilePending] sees the screen while
            // the reply is still outstanding; the branch test with a 300 ms reply delay checks
            // that Send is disabled at that moment.
            shadowOf(Looper.getMainLooper()).idle()
            whilePending()
        }
    }

    /** The seed with KH-0004 (tracking K10004) in transit from Kestrel Holdings AKL to Tamarind Logistics SYD. */
    private fun String.withCompanyTransitToSyd() = replace("\"transfersInTransit\": [",
        "\"transfersInTransit\": [{\"Kind\": \"Company\", \"TrackingNo\": \"K10004\", \"DocumentNo\": \"CTD-24002\", \"SrcDate\": \"2025-06-04 08:00:00\"},")

    /** Waits for the branch despatch screen's branches and chooses [name]. */
    private fun BranchTransferSendActivity.chooseBranch(name: String) {
        val branches = view<Spinner>(R.id.dstBranchSpinner)
        // The adapter is set only once the branch list has arrived asynchronously, so selecting
        // earlier would find no items.
        waitUntil { branches.adapter != null }
        select(branches, name)
    }

    /** Clicks Validate and returns what the screen shows: the details it looked up, or the error dialog's message. */
    private fun Activity.lookup(): String {
        // The dialog is remembered by identity: any other dialog being latest afterwards is a new
        // one, which is how a refusal is told from looked-up details.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        clickText("Validate")
        waitUntil { status().isNotEmpty() || ShadowAlertDialog.getLatestAlertDialog() !== before }
        // A new dialog wins over the status text, so a refusal is returned even when the status
        // view has text as well.
        return if (ShadowAlertDialog.getLatestAlertDialog() !== before) latestDialogMessage()!! else status()
    }

    /**
     * Every screen checked with [lookup] (despatch, receipt, location transfer and final despatch)
     * shows its looked-up details in a view with this id.
     */
    private fun Activity.status() = view<TextView>(R.id.sendStatusView).text.toString()

    /** Chooses the toolbar's load item [id] (1 sends, 2 receipts); returns the status line and the rows. */
    private fun CompanyTransferStatusActivity.load(id: Int): Pair<String, List<String>> {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // Robolectric clicks the options item with this id as if it were chosen from the toolbar;
        // the status tests use 2 for receipts and 1 for despatches.
        shadowOf(this).clickMenuItem(id)
        val status = view<TextView>(R.id.viewStatus)
        // The screen's status ends with "Loading complete." once the rows are in, so "complete"
        // ends the wait, and so does a new error dialog.
        waitUntil { status.text.contains("complete") || ShadowAlertDialog.getLatestAlertDialog() !== before }
        // On a refusal the first value is the dialog's message and the row list is empty.
        if (ShadowAlertDialog.getLatestAlertDialog() !== before) return latestDialogMessage()!! to listOf()
        val list = view<RecyclerView>(R.id.companySendItemsRecyclerView)
        return status.text.toString() to (0 until list.adapter!!.itemCount).map {
            // Each row is scrolled into view and the looper idled so RecyclerView binds a holder
            // for it; findViewHolderForAdapterPosition gives null for a position that is not laid
            // out, and the !! would turn that into a failure.
            list.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.itemDescription)!!.text.toString()
        }
    }

    private fun CompanyTransferStatusActivity.cancelRow(i: Int) {
        val list = view<RecyclerView>(R.id.companySendItemsRecyclerView)
        // Row [i] must be laid out, as it is just after [load]; clicking it opens a cancel
        // confirmation, which the next line answers YES.
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Either the success toast or a dialog starting "Server" ends the wait, so a refused
        // cancel does not fail here; it shows in the caller's next load, which would still list
        // the row.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully Cancelled" || latestDialogMessage()!!.startsWith("Server") }
    }

    @Test
    fun companyDespatchValidatesThenPutsTheAssetInTransit() = open("Inter-Company Asset Despatch", CompanyTransferSendActivity::class.java) { send ->
        send.type(R.id.trackingNo, "K10003")
        send.type(R.id.upliftmentNo, "UPL-1")
        send.type(R.id.srcComment, "to Sydney")
        // The first lookup shows the asset, both ends and the company transfer document; the send
        // then succeeds, and the same server keeps the asset in transit for the next lookup.
        assertEquals("Asset: KH-0003\nFrom : Kestrel Holdings AKL\nTo : Tamarind Logistics SYD\nCompany Transfer Document CTD-24001", send.lookup())
        assertEquals("Asset send complete", send.confirmed("Send"))
        send.type(R.id.trackingNo, "K10003")
        // substringBefore(", sent ") cuts off the send time and user that follow, because they
        // depend on when the send ran; the full form appears in the company-receipt refusal test
        // below.
        assertEquals("Server error: Asset KH-0003 (tracking no K10003) is already in transit (company transfer 3 from Kestrel Holdings AKL to Tamarind Logistics SYD",
            send.lookup().substringBefore(", sent "))
    }

    @Test
    fun companyReceiptValidatesThenMovesTheAssetHere() = open("Inter-Company Asset Receipt", CompanyTransferReceiveActivity::class.java) { receive ->
        receive.type(R.id.trackingNo, "T20001")
        assertEquals("Asset: TL-1001\nFrom : Tamarind Logistics\nBranch: SYD\nSent: 2025-06-02 14:20:00\nUser: admin\nUplift No: UPL-5521" +
            "\nStatus: In Transit\nReach truck on loan to the Auckland warehouse", receive.lookup())
        // A company receipt needs a location at this branch; without one, confirming is refused,
        // as the company-receipt refusal test shows.
        receive.type(R.id.dstLocationEdit, "AKL-WH")
        assertEquals("Asset receive complete", receive.confirmed("Receive"))
        receive.type(R.id.trackingNo, "T20001")
        // After the receipt the asset belongs to the receiving branch and is no longer in transit,
        // so validating it again is refused.
        assertEquals("Server error: Asset TL-1001 (tracking no T20001) of Kestrel Holdings AKL is not in transit", receive.lookup())
    }

    @Test
    fun companyStatusListsSendsAndReceiptsAndCancelsASend() = open("Inter-Company Transfer Status", CompanyTransferStatusActivity::class.java,
        company = "Tamarind Logistics", branch = "SYD", seed = { it.withCompanyTransitToSyd() }
    ) { status ->
        assertEquals("Loading company transfers receipts - 1 loaded\nLoading complete.\n" to
            listOf("Tracking K10004 In Transit \nfrom Kestrel Holdings AKL 2025-06-04 08:00:00\nto Tamarind Logistics SYD"), status.load(2))
        assertEquals("Loading company transfers despatches - 1 loaded\nLoading complete.\n" to
            listOf("Tracking T20001 In Transit on uplift UPL-5521 \nfrom Tamarind Logistics SYD 2025-06-02 14:20:00\nto Kestrel Holdings AKL"), status.load(1))
        // Cancelling the only despatch row, then reloading despatches, must give 0 rows and an
        // empty list.
        status.cancelRow(0)
        assertEquals("Loading company transfers despatches - 0 loaded\nLoading complete.\n" to listOf<String>(), status.load(1))
    }

    @Test
    fun companyStatusOffersNoCancelForAReceiptWhileTheDespatchesLoad() = open("Inter-Company Transfer Status", CompanyTransferStatusActivity::class.java,
        company = "Tamarind Logistics", branch = "SYD", seed = { it.replaceFirst("{", "{\"replyDelayMs\": 500,").withCompanyTransitToSyd() }
    ) { status ->
        assertEquals(1, status.load(2).second.size)
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // This starts loading despatches; with the delay, the list still holds the receipt row
        // loaded above when that row is clicked.
        shadowOf(status).clickMenuItem(1)
        status.view<RecyclerView>(R.id.companySendItemsRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The latest dialog must be the same one as before: clicking a receipt row while
        // despatches load opens no cancel confirmation.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
        // The test waits for the despatch load to end so that its reply arrives while the server
        // is still open, before [open] closes it.
        waitUntil { status.view<TextView>(R.id.viewStatus).text.contains("despatches - 1 loaded") }
    }

    @Test
    fun branchDespatchOffersTheCompanysBranchesThenSendsToTheChosenOne() = open("Inter-Branch Asset Despatch", BranchTransferSendActivity::class.java) { send ->
        val branches = send.view<Spinner>(R.id.dstBranchSpinner)
        waitUntil { branches.adapter != null }
        // The destination list includes the current branch AKL as well; choosing it is refused at
        // validation, as the branch refusal test shows.
        assertEquals(listOf("AKL", "CHC", "WLG"), (0 until branches.count).map { branches.adapter.getItem(it) })
        select(branches, "WLG")
        send.type(R.id.trackingNo, "K10001")
        send.type(R.id.upliftmentNo, "UPL-2")
        assertEquals("Asset: KH-0001\nFrom : AKL\nTo : WLG", send.lookup())
        assertEquals("Asset send complete", send.confirmed("Send"))
        send.type(R.id.trackingNo, "K10001")
        // The second lookup is refused because the send just made put KH-0001 in transit; the
        // timestamp and user after ", sent " are cut off as in the company test.
        assertEquals("Server error: Asset KH-0001 (tracking no K10001) is already in transit (branch transfer 3 from Kestrel Holdings AKL to Kestrel Holdings WLG",
            send.lookup().substringBefore(", sent "))
    }

    @Test
    fun companyDespatchValidationReadsTheTransfersSentAsTheReplysContent() = open("Inter-Company Asset Despatch",
        CompanyTransferSendActivity::class.java, seed = { it.replaceFirst("{", "{\"contentReplies\": [\"ValidateAddCompanyTransferSendList\"],") }
    ) { send ->
        send.type(R.id.trackingNo, "K10003")
        assertEquals("Asset: KH-0003\nFrom : Kestrel Holdings AKL\nTo : Tamarind Logistics SYD\nCompany Transfer Document CTD-24001", send.lookup())
    }

    @Test
    fun branchDespatchTakesTheSentTransfersAsTheReplysContent() = open("Inter-Branch Asset Despatch", BranchTransferSendActivity::class.java,
        seed = { it.replaceFirst("{", "{\"contentReplies\": [\"DoAddBranchTransferSendList\"],") }
    ) { send ->
        send.chooseBranch("WLG")
        send.type(R.id.trackingNo, "K10001")
        assertEquals("Asset send complete", send.confirmed("Send"))
    }

    @Test
    fun branchDespatchKeepsSendDisabledUntilTheSendEnds() = open("Inter-Branch Asset Despatch", BranchTransferSendActivity::class.java,
        seed = { it.replaceFirst("{", "{\"replyDelayMs\": 300,") }) { send ->
        send.chooseBranch("WLG")
        send.type(R.id.trackingNo, "K10001")
        val button = send.view<Button>(R.id.sendButton)
        // The lambda runs while the reply is outstanding and requires Send to be disabled then;
        // afterwards it must be enabled again.
        assertEquals("Asset send complete", send.confirmed("Send") { assertFalse(button.isEnabled) })
        assertTrue(button.isEnabled)
    }

    @Test
    fun branchStatusListsSendsAndReceiptsAndCancelsASend() = open("Inter-Branch Transfer Status", CompanyTransferStatusActivity::class.java,
        branch = "WLG", seed = { it.replace("\"transfersInTransit\": [",
            "\"transfersInTransit\": [{\"Kind\": \"Branch\", \"TrackingNo\": \"K10001\", \"DstBranchName\": \"WLG\", \"SrcDate\": \"2025-06-04 08:00:00\"},") }
    ) { status ->
        assertEquals("Loading branch transfers receipts - 1 loaded\nLoading complete.\n" to
            listOf("Tracking K10001 In Transit \nfrom AKL 2025-06-04 08:00:00\nto WLG"), status.load(2))
        assertEquals("Loading branch transfers despatches - 1 loaded\nLoading complete.\n" to
            listOf("Tracking K10102 In Transit on uplift UPL-3307 \nfrom WLG 2025-06-03 09:45:00\nto AKL"), status.load(1))
        // As in the company test, cancelling the only despatch leaves 0 rows on reload.
        status.cancelRow(0)
        assertEquals("Loading branch transfers despatches - 0 loaded\nLoading complete.\n" to listOf<String>(), status.load(1))
    }

    @Test
    fun branchReceiptValidatesThenReceivesAtTheSendersLocation() = open("Inter-Branch Asset Receipt", BranchTransferReceiveActivity::class.java) { receive ->
        receive.type(R.id.trackingNo, "K10102")
        // No destination location is typed in this test, yet Receive completes, unlike the company
        // receipt, which is refused without one.
        assertEquals("Asset: KH-0102\nFrom : WLG\nSent: 2025-06-03 09:45:00\nUser: jsmith\nUplift No: UPL-3307\nStatus: In Transit" +
            "\nSpare docking stations for level 3", receive.lookup())
        assertEquals("Asset receive complete", receive.confirmed("Receive"))
        receive.type(R.id.trackingNo, "K10102")
        // Once received, the asset is no longer in transit, so validating it again is refused.
        assertEquals("Server error: Asset KH-0102 (tracking no K10102) of Kestrel Holdings AKL is not in transit", receive.lookup())
    }

    @Test
    fun locationTransferShowsTheLocationThenMovesTheAsset() = open("Location Transfer", LocationTransferActivity::class.java) { transfer ->
        transfer.type(R.id.trackingNo, "K10001")
        assertEquals("Asset: KH-0001 Toyota Hilux SR5 2.8D double-cab ute\nCurrent Location: AKL-YARD", transfer.lookup())
        transfer.type(R.id.dstLocationEdit, "AKL-WH")
        // Transfer asks for no confirmation: the result dialog follows the click directly, so
        // dialogAfter is used instead of [confirmed].
        assertEquals("Asset transfer complete", dialogAfter { transfer.clickText("Transfer") })
        transfer.type(R.id.trackingNo, "K10001")
        // Looking the asset up again shows AKL-WH, so the move was kept by the server.
        assertEquals("Asset: KH-0001 Toyota Hilux SR5 2.8D double-cab ute\nCurrent Location: AKL-WH", transfer.lookup())
    }

    @Test
    fun finalDespatchLooksUpTheDisposedAssetThenSendsItOffSite() =
        open("Final Despatch", FinalDespatchActivity::class.java, user = "admin") { despatch ->
            despatch.type(R.id.trackingNo, "K10011")
            assertEquals("Asset: KH-0011 Mitsubishi Canter 3.5 t truck\nStatus: Disposed\nDisposed: 2024-11-29", despatch.lookup())
            despatch.type(R.id.upliftmentNo, "UPL-9")
            despatch.type(R.id.dstComment, "to the wreckers")
            // Despatch too shows its result dialog straight after the click, with no confirmation
            // step.
            assertEquals("Asset despatch complete", dialogAfter { despatch.clickText("Despatch") })
            despatch.type(R.id.trackingNo, "K10011")
            // The second Despatch is clicked without a fresh Validate; the server checks the asset
            // again and refuses, since it has already been sent off site.
            assertEquals("Server error: Asset KH-0011 (tracking no K10011) has already been sent off site",
                dialogAfter { despatch.clickText("Despatch") })
        }

    @Test
    fun companyDespatchRefusesAnUnknownAssetAndOneWithoutATransferDocumentKeepingTheInput() =
        open("Inter-Company Asset Despatch", CompanyTransferSendActivity::class.java) { send ->
            send.type(R.id.trackingNo, "K99999")
            assertEquals("Server error: Unknown tracking number K99999 in Kestrel Holdings", send.lookup())
            send.type(R.id.trackingNo, "K10001")
            val refusal = "Server error: No pending company transfer document for asset KH-0001 (tracking no K10001): a company despatch needs one naming the destination"
            assertEquals(refusal, send.lookup())
            // The confirmation is still offered after a failed lookup, and confirming gives the
            // same refusal from the send itself.
            assertEquals(refusal, send.confirmed("Send"))
            // After the refusals the tracking number is still in the field, so the user can
            // correct it.
            assertEquals("K10001", send.view<EditText>(R.id.trackingNo).text.toString())
        }

    @Test
    fun companyReceiptRefusesABranchTransferAndASaveWithoutLocation() =
        open("Inter-Company Asset Receipt", CompanyTransferReceiveActivity::class.java) { receive ->
            receive.type(R.id.trackingNo, "K10102")
            // The full refusal form ends with ", sent <time> by <user>)", the tail that the
            // despatch tests cut off with substringBefore.
            assertEquals("Server error: Tracking number K10102 is in a branch transfer, not a company transfer (branch transfer 2 from " +
                "Kestrel Holdings WLG to Kestrel Holdings AKL, sent 2025-06-03 09:45:00 by jsmith)", receive.lookup())
            receive.type(R.id.trackingNo, "T20001")
            // A receipt confirmed with no location typed is refused with a message naming the
            // branch and the asset.
            assertEquals("Server error: No location given: enter the location at AKL where asset TL-1001 (tracking no T20001) is received",
                receive.confirmed("Receive"))
            // The details are Asset, From, Branch, Sent, User, Uplift No and Status, so index 6 is
            // the status line; it still reads In Transit after the refused receipt.
            assertEquals("Status: In Transit", receive.lookup().lines()[6])
        }

    @Test
    fun branchReceiptRefusesATransferForAnotherBranch() =
        open("Inter-Branch Asset Receipt", BranchTransferReceiveActivity::class.java, branch = "WLG") { receive ->
            receive.type(R.id.trackingNo, "K10102")
            // Logged in at WLG, the branch receipt of a transfer bound for AKL is refused, naming
            // both branches.
            assertEquals("Server error: Asset KH-0102 (tracking no K10102) is in transit to Kestrel Holdings AKL, not to Kestrel Holdings WLG",
                receive.lookup())
        }

    @Test
    fun branchDespatchRefusesItsOwnBranchAndADisposedAsset() = open("Inter-Branch Asset Despatch", BranchTransferSendActivity::class.java) { send ->
        val branches = send.view<Spinner>(R.id.dstBranchSpinner)
        waitUntil { branches.adapter != null }
        select(branches, "AKL")
        send.type(R.id.trackingNo, "K10001")
        // Choosing the asset's own branch as the destination is refused when validating.
        assertEquals("Server error: Asset KH-0001 (tracking no K10001) is already at branch AKL: choose another destination branch", send.lookup())
        select(branches, "WLG")
        send.type(R.id.trackingNo, "K10011")
        // A disposed asset is refused for branch transfer even with a valid destination; the
        // message includes its disposal date.
        assertEquals("Server error: Asset KH-0011 (tracking no K10011) is disposed (on 2024-11-29): it cannot be transferred", send.lookup())
    }

    @Test
    fun locationTransferRefusesAnUnknownAssetAndItsOwnLocation() = open("Location Transfer", LocationTransferActivity::class.java) { transfer ->
        transfer.type(R.id.trackingNo, "K99999")
        assertEquals("Server error: Unknown tracking number K99999 in Kestrel Holdings", transfer.lookup())
        transfer.type(R.id.trackingNo, "K10001")
        // The destination is the location the earlier location test showed the asset already has,
        // so the transfer is refused.
        transfer.type(R.id.dstLocationEdit, "AKL-YARD")
        assertEquals("Server error: Asset KH-0001 (tracking no K10001) is already at location AKL-YARD", dialogAfter { transfer.clickText("Transfer") })
    }

    @Test
    fun finalDespatchRefusesAnActiveAssetAndNeedsLocationOnAndPermitted() =
        open("Final Despatch", FinalDespatchActivity::class.java, user = "admin") { despatch ->
            despatch.type(R.id.trackingNo, "K10001")
            // Despatch is clicked without Validate, and the server refuses an asset whose status
            // is Active.
            assertEquals("Server error: Asset KH-0001 (tracking no K10001) is not disposed (status Active): only disposed assets can be finally despatched",
                dialogAfter { despatch.clickText("Despatch") })
            val manager = despatch.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
            // With both GPS and network providers disabled, Despatch gives "Location must be
            // enabled" as its dialog.
            assertEquals("Location must be enabled", dialogAfter { despatch.clickText("Despatch") })
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // GPS is on again, but denying both permissions takes back the grant [open] made.
            shadowOf(despatch.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            despatch.clickText("Despatch")
            // Instead of a dialog, the click now asks for permissions, and Robolectric's record of
            // that request must list fine location first.
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(despatch).lastRequestedPermission.requestedPermissions[0])
        }
}
