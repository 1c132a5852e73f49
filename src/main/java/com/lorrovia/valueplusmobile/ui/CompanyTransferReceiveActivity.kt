/*
 * Screen that looks up a company asset transfer by tracking number and then records its receipt
 * along with the device's location. onCreate fills the toolbar from intent extras and starts
 * location updates, and onDestroy stops them. Validation sends the form fields to ValuePlusService
 * without a location and prints the first returned transfer into sendStatusView. Receiving asks
 * for confirmation, checks that location is enabled and permitted, reads the last known location,
 * and submits the receipt with it. The save button stays disabled for the whole receive flow, and
 * whichever path finishes the flow re-enables it.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.CompanyBranch
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.hideKeyboard
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPCompanyTransferReceipt
import com.lorrovia.valueplusmobile.data.VPTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityCompanyTransferReceiveBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanyTransferReceiveActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    var companyBranchList = listOf<CompanyBranch>()

    lateinit var binding: ActivityCompanyTransferReceiveBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompanyTransferReceiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.myToolbar)
        // The icon, title and subtitle come from the launching intent's extras; a missing Image
        // extra gives resource id 0.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))

        // This client is read for lastLocation in doReceiveAsset and passed to stopLocationUpdates
        // in onDestroy, so it must be assigned before either runs.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        configLocationUpdates(this,this)
        startLocationUpdates(this,this,fusedLocationClient)

        // TYPE_NULL keeps the soft keyboard from editing the tracking number, and each focus
        // listener hides the keyboard when its field gains focus.
        binding.trackingNo.inputType = InputType.TYPE_NULL
        binding.trackingNo.setOnFocusChangeListener { _,b -> if (b) hideKeyboard(this) }
        binding.dstLocationEdit.setOnFocusChangeListener { _,b -> if (b) hideKeyboard(this) }
        binding.dstComment.setOnFocusChangeListener { _, b -> if (b) hideKeyboard(this) }
    }

    fun displayLookupInfo(transferItem: VPTransfer){
        // Text is appended, not replaced, so callers clear the view first or a second lookup would
        // follow the first.
        binding.sendStatusView.append("Asset: ${transferItem.SrcAssetNo}")
        binding.sendStatusView.append("\nFrom : ${transferItem.SrcCompanyName}")
        binding.sendStatusView.append("\nBranch: ${transferItem.SrcBranchName}")
        binding.sendStatusView.append("\nSent: ${transferItem.SrcDate}")
        binding.sendStatusView.append("\nUser: ${transferItem.SrcUserId}")
        binding.sendStatusView.append("\nUplift No: ${transferItem.UpliftNo}")
        binding.sendStatusView.append("\nStatus: ${transferItem.TransferStatus}")
        binding.sendStatusView.append("\n${transferItem.SrcComment}")
    }
    fun clearLookupInfo(){
        binding.sendStatusView.text = ""
    }
    fun doValidateTrackingNoReceive(view: android.view.View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progressBar = CustomProgressBar()
            try {
                progressBar.show(this@CompanyTransferReceiveActivity,"Validating...")
               clearLookupInfo()
                // Validation sends a single receipt whose location is null; the destination
                // location falls back to an empty string when its text is null.
                val transferItemList = ValuePlusService.validateAddCompanyTransferReceiptList(
                    listOf(VPCompanyTransferReceipt(
                        binding.dstLocationEdit.text?.toString() ?: "",
                        binding.trackingNo.text.toString(),
                        binding.dstComment.text.toString(),
                        null)))
                // An empty result is turned into an exception so that it reaches the same error
                // dialog as a service failure.
                if (transferItemList.size == 0)
                    throw Exception("No validation returned for tracking no ${binding.trackingNo.text}")
                // Only the first returned transfer is shown, even if the service returns several.
                val transferItem = transferItemList[0]
                displayLookupInfo(transferItem)
            } catch (e: Exception) {
                progressBar.close()
                // CancellationException is rethrown so that cancelling lifecycleScope, such as
                // when the activity is destroyed, ends the coroutine instead of showing a
                // validation error.
                if (e is CancellationException) throw e
                showErrorDialog(this@CompanyTransferReceiveActivity, "Validate Error", e.message)
                return@launch
            } finally {
                progressBar.close()
            }
        }
    }

    fun doViewTransitClick(view: android.view.View) {

    }
    fun doReceiveAssetClick(view: android.view.View) {
        // Confirming runs doReceiveAsset; cancelling does nothing, so the form and button stay as
        // they were.
        showConfirmationDialog(this@CompanyTransferReceiveActivity,"Receive asset",
            "Receive asset with tracking number ${binding.trackingNo.text}",
            { doReceiveAsset() },
            { })
    }
    fun doReceiveAsset() {
        // Records whether re-enabling the button has been handed to the location listeners; while
        // it stays false, the finally block below re-enables the button.
        var saving = false
        try {
            try {
                binding.saveAuditButton.isEnabled = false
                // Returning here still runs the finally block, which re-enables the button because
                // saving is still false.
                if ( ! MyApp.instance.isLocationEnabled()){
                    showErrorDialog(this,"Location","Location must be enabled")
                    return
                }
                // The save continues if either fine or coarse permission is granted; otherwise
                // permissions are requested and this call returns without saving.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION),0)
                    return
                }
                // The location arrives later on the main thread, so the save runs in this listener
                // after doReceiveAsset has already returned, and re-enables the button when it ends.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location : Location? ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            val progressBar = CustomProgressBar()
                            try {

                                progressBar.show(this@CompanyTransferReceiveActivity,"Saving...")
                                // A null last-known location is reported as an error, and the
                                // finally block still re-enables the button.
                                if (location==null){
                                    progressBar.close()
                                    showErrorDialog(this@CompanyTransferReceiveActivity,
                                        "Location Error", "Unable to get the current location")
                                    return@launch
                                }
                                // The location is sent as latitude and longitude joined by a
                                // colon, so -33.86 and 151.21 become "-33.86:151.21".
                                val currentLocation = "${location.latitude}:${location.longitude}"
                                ValuePlusService.doCompanyTransferReceipt(listOf(
                                        VPCompanyTransferReceipt(
                                        binding.dstLocationEdit.text?.toString() ?: "",
                                        binding.trackingNo.text.toString(),
                                        binding.dstComment.text.toString(),
                                currentLocation)
                                    ))
                                // The form is cleared only after doCompanyTransferReceipt returns
                                // without throwing, so a failed save leaves the entries in place
                                // for another attempt.
                                clearLookupInfo()
                                binding.trackingNo.text.clear()
                                binding.dstLocationEdit.text.clear()
                                binding.dstComment.text.clear()
                                showMsgDialog(this@CompanyTransferReceiveActivity,
                                    "Receive",
                                    "Asset receive complete")
                            } catch (e: Exception) {
                                progressBar.close()
                                // Cancellation is rethrown for the same reason as in validation;
                                // the finally block still re-enables the button.
                                if (e is CancellationException) throw e
                                showErrorDialog(this@CompanyTransferReceiveActivity, "Receive Asset Error", e.message)
                                return@launch
                            } finally {
                                progressBar.close()
                                binding.saveAuditButton.isEnabled = true
                            }
                        }
                    }
                    .addOnFailureListener{ e ->
                        binding.saveAuditButton.isEnabled = true
                        // If the location lookup fails, this listener re-enables the button,
                        // because the outer finally has already skipped it.
                        showErrorDialog(this,"Location Error",e.message)
                    }
                // This is set only after both listeners are registered, so an exception thrown
                // while reading lastLocation leaves saving false and lets the finally block
                // re-enable the button.
                saving = true
            } catch (e: Exception) {
                showErrorDialog(this, "Location Error", e.message)
            } finally {
                // Re-enabled here only when no location request was handed off
                if (!saving) binding.saveAuditButton.isEnabled = true
            }
        } catch (e: Exception) {
            // This catches anything thrown from the inner catch or finally, such as a failure
            // while showing the error dialog.
            showErrorDialog(this, "Save Error", e.message)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates that onCreate started on the same client.
        stopLocationUpdates(fusedLocationClient)
    }
}
