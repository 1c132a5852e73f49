/*
 * Runs the screen where a branch receives an asset that another branch has sent. onCreate fills
 * the toolbar from intent extras and starts location updates on fusedLocationClient, and onDestroy
 * stops them. The validate handler sends a receipt without a location to ValuePlusService and
 * shows the first transfer it returns. The receive handler asks for confirmation, then checks
 * location and permission and reads the last known location. It submits the same receipt fields
 * with a "lat:long" string and clears the inputs. The save button stays disabled while a receive
 * is in progress.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.hideKeyboard
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPBranchTransferReceipt
import com.lorrovia.valueplusmobile.data.VPInTransitTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityBranchTransferReceiveBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BranchTransferReceiveActivity  : AppCompatActivity() {

    /**
     * Assigned in onCreate. Every handler reads and writes the screen's views through it, so none
     * of them may run before onCreate has inflated the layout.
     */
    lateinit var binding: ActivityBranchTransferReceiveBinding
    /**
     * Must be assigned before onDestroy or doReceiveAsset reads it. Here it is set before location
     * updates start in onCreate.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient


    /**
     * Any exception thrown during setup is caught and shown in a "Create Error" dialog, so the
     * activity stays open even if it is only partly set up.
     */
    override fun onCreate( savedInstanceState: Bundle? ) {
        try {
            super.onCreate( savedInstanceState )

            binding = ActivityBranchTransferReceiveBinding.inflate( layoutInflater)
            setContentView( binding.root )

            setSupportActionBar( binding.myToolbar )

            // When the extras are missing, the icon resource defaults to 0 and the title and
            // subtitle become null.
            supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
            supportActionBar?.title = intent.getStringExtra("Title")
            supportActionBar?.subtitle = intent.getStringExtra("Description")

            // Created before the two location calls below, because startLocationUpdates is given
            // this client.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

            // Config location updates
            configLocationUpdates( this, this )

            // Start location updates
            startLocationUpdates( this, this, fusedLocationClient )

            // Don't bring up the keyboard for the tracking edit field
            binding.trackingNo.inputType = InputType.TYPE_NULL
            // The tracking field's inputType is TYPE_NULL, and this listener also hides any
            // keyboard that is already showing when the field gains focus.
            binding.trackingNo.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideKeyboard( this )
                }
            }

            // Don't bring up the keyboard for the location edit field
            binding.dstLocationEdit.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideKeyboard( this )
                }
            }

            // Don't bring up the keyboard for the comment edit field
            binding.dstComment.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    hideKeyboard( this )
                }
            }
        } catch ( exception: Exception) {
            showErrorDialog(this, "Create Error", exception.message)
        }
    }

    /**
     * Stops the location updates that onCreate started on the same client.
     */
    override fun onDestroy() {
        super.onDestroy()

        stopLocationUpdates( fusedLocationClient )
    }

    /**
     * Appends lines to the existing text, so callers clear the view first, as the validate handler
     * does. Each line shows one transfer field, for example "Asset: …" and then "From : …".
     */
    fun displayLookupInfo( transferItem: VPInTransitTransfer ) {
        val sendStatusView = binding.sendStatusView
        sendStatusView.append("Asset: ${transferItem.AssetNo}")
        sendStatusView.append("\nFrom : ${transferItem.SrcBranchName}")
        sendStatusView.append("\nSent: ${transferItem.SrcDate}")
        sendStatusView.append("\nUser: ${transferItem.SrcUserId}")
        sendStatusView.append("\nUplift No: ${transferItem.UpliftNo}")
        sendStatusView.append("\nStatus: ${transferItem.TransferStatus}")
        sendStatusView.append("\n${transferItem.SrcComment}")
    }

    /**
     * Empties the status view so the next displayLookupInfo starts from a blank view.
     */
    fun clearLookupInfo(  ) {
        binding.sendStatusView.text = ""
    }


    /**
     * Runs on the main dispatcher inside lifecycleScope, so the coroutine is cancelled when the
     * activity's lifecycle is destroyed.
     */
    fun doValidateTrackingNoReceive( view: View )  {

        // Launch a coroutine on the main thread
        lifecycleScope.launch(Dispatchers.Main) {
            val progressBar = CustomProgressBar()

            try {

                progressBar.show( this@BranchTransferReceiveActivity, "Validating...")

                // Clear the lookup info
                clearLookupInfo()

                // Get a list of receipts for validation
                val receiptList: List<VPBranchTransferReceipt> = listOf(
                    VPBranchTransferReceipt(
                        DstLocation = binding.dstLocationEdit.text?.toString() ?: "",
                        TrackingNo = binding.trackingNo.text.toString(),
                        DstComment = binding.dstComment.text.toString(),
                        DstGcsLoc = null
                    )
                )

                // Validation sends no location (DstGcsLoc = null). Only the first returned transfer
                // is shown.
                val transferItemList = ValuePlusService.validateAddBranchTransferReceiptList(receiptList)

                // An empty result is turned into an exception so that the catch block reports it
                // and names the tracking number that was entered.
                if (transferItemList.isEmpty()) {
                    throw(Exception("No validation returned for tracking no ${binding.trackingNo.text}"))
                }

                // Any transfers after the first one are ignored.
                displayLookupInfo( transferItemList[0] )

            } catch (exception: Exception) {
                // Closes the progress bar before the error dialog appears. The finally block
                // closes it on the success path.
                progressBar.close()
                // A cancellation is rethrown so the coroutine ends as cancelled and no error
                // dialog is shown.
                if (exception is CancellationException) throw exception
                showErrorDialog(this@BranchTransferReceiveActivity, "Validate Error", exception.message)
            } finally {
                progressBar.close()
            }
        }
    }

    /**
     * If the user confirms, doReceiveAsset runs. If the user declines, the empty lambda does
     * nothing.
     */
    fun doReceiveAssetClick(view: View) {
        showConfirmationDialog(this,
            "Receive asset",
            "Receive asset with tracking number ${binding.trackingNo.text}",
            ::doReceiveAsset, {})
    }


    /**
     * The saving flag records whether the location callbacks were registered. If they were, those
     * callbacks re-enable the save button, not this method's finally block.
     */
    fun doReceiveAsset() {
        var saving = false
        try {

            try {

                // Disabled until this method returns without a location lookup, or until the lookup
                // and the save it leads to end.
                binding.saveAuditButton.isEnabled = false

                when {

                    // If location is turned off, only an error is shown and nothing is submitted.
                    !MyApp.instance.isLocationEnabled() -> {
                        showErrorDialog(this, "Location", "Location must be enabled")
                    }

                    else -> {
                        // A request is made only when both fine and coarse location are denied.
                        // Holding either one is enough to continue.
                        if (ActivityCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {

                            // Asks with request code 0, and this call then ends without saving, so
                            // the user has to press Receive again after granting permission.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ),
                                0
                            )

                        } else {
                            // The last known location can be null when the device has no cached
                            // fix. That case is handled inside the success callback.
                            fusedLocationClient.lastLocation
                                .addOnSuccessListener { lastLocation: Location? ->

                                    // Launch a coroutine on the main thread
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        val progressBar = CustomProgressBar()

                                        try {

                                            progressBar.show(this@BranchTransferReceiveActivity, "Saving...")

                                            // A null location closes the progress bar and shows an
                                            // error without submitting. The finally block still
                                            // re-enables the button.
                                            if (lastLocation == null) {
                                                progressBar.close()
                                                showErrorDialog(
                                                    this@BranchTransferReceiveActivity,
                                                    "Location Error",
                                                    "Unable to get the current location"
                                                )
                                            } else {

                                                // Built as latitude, a colon, then longitude. For
                                                // example, -33.86 and 151.2 give "-33.86:151.2".
                                                val latLong: String =
                                                    lastLocation.latitude.toString() + ":" + lastLocation.longitude.toString()

                                                // Get a list of receipts to add
                                                val receiptList: List<VPBranchTransferReceipt> =
                                                    listOf(
                                                        VPBranchTransferReceipt(
                                                            DstLocation = binding.dstLocationEdit.text?.toString() ?: "",
                                                            TrackingNo = binding.trackingNo.text.toString(),
                                                            DstComment = binding.dstComment.text.toString(),
                                                            DstGcsLoc = latLong
                                                        )
                                                    )

                                                // Submit the receipt(s)
                                                ValuePlusService.doBranchTransferReceipt(receiptList)

                                                // Clear out the entry fields
                                                clearLookupInfo()
                                                // The entry fields are cleared only after
                                                // doBranchTransferReceipt returns without throwing.
                                                // If it fails, the typed values stay so the user can
                                                // try again.
                                                binding.trackingNo.text.clear()
                                                binding.dstLocationEdit.text.clear()
                                                binding.dstComment.text.clear()

                                                // The success message appears only after the fields
                                                // have been cleared.
                                                showMsgDialog(this@BranchTransferReceiveActivity, "Receive", "Asset receive complete")
                                            }

                                        } catch (exception: Exception) {
                                            progressBar.close()
                                            // As in the validate handler, a cancellation is passed
                                            // on rather than reported.
                                            if (exception is CancellationException) throw exception
                                            showErrorDialog(
                                                this@BranchTransferReceiveActivity,
                                                "Receive Asset Error",
                                                exception.message
                                            )
                                        } finally {
                                            progressBar.close()
                                            // Re-enables the button however the coroutine ends:
                                            // when the location is null, after a successful save,
                                            // or after an error.
                                            binding.saveAuditButton.isEnabled = true
                                        }
                                    }
                                }
                                .addOnFailureListener { exception: Exception ->
                                    binding.saveAuditButton.isEnabled = true
                                    // A failed location lookup launches no coroutine, so this
                                    // listener re-enables the button itself.
                                    showErrorDialog(this, "Location Error", exception.message)
                                }
                            // Set only after both listeners are attached. This keeps the finally
                            // block below from re-enabling the button while the lookup is still
                            // pending.
                            saving = true
                        }
                    }
                }

            } catch ( exception: Exception ) {
                // Catches errors from the checks or from attaching the listeners. If the error
                // comes before saving is set, the finally block re-enables the button.
                showErrorDialog(this, "Location Error", exception.message)
            } finally {
                // Re-enables the button when location is off, when a permission request was made,
                // or when an error came before the lookup was started.
                if (!saving) binding.saveAuditButton.isEnabled = true
            }

        } catch ( exception: Exception) {
            // Catches exceptions raised by the inner catch or finally blocks themselves, such as a
            // failure while showing a dialog or updating the button.
            showErrorDialog(this, "Save Error", exception.message)
        }
    }
}
