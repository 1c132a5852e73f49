/*
 * Screen for sending one asset transfer, identified by the tracking number, uplift number and
 * comment fields. Location updates start in onCreate and stop in onDestroy. Validating posts the
 * entered fields without a location and appends the returned transfer's asset, source, destination
 * and document to the status view. Sending asks for confirmation, checks that location is enabled
 * and permitted, reads the last known location, and posts the same fields with a "lat:long"
 * string, clearing the form on success. The send button stays disabled from the start of a send
 * until the location callback or its failure handler finishes.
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
import com.lorrovia.valuemobile.data.validate
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPCompanyTransferSend
import com.lorrovia.valueplusmobile.data.VPTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityCompanyTransferSendBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanyTransferSendActivity : AppCompatActivity() {
    lateinit var binding: ActivityCompanyTransferSendBinding
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            this.binding = ActivityCompanyTransferSendBinding.inflate(this.layoutInflater)
            this.setContentView(this.binding.root)

            this.setSupportActionBar(this.binding.myToolbar)
            // Icon, title and subtitle come from the launching intent's "Image", "Title" and
            // "Description" extras; a missing extra gives 0 for the icon and null for the texts.
            supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
            supportActionBar?.title = intent.getStringExtra("Title")
            supportActionBar?.subtitle = intent.getStringExtra("Description")

            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // Keeping updates running keeps the fused provider's last known location fresh,
            // because doSendAsset reads lastLocation rather than asking for a new fix.
            configLocationUpdates(this, this)
            startLocationUpdates(this, this, this.fusedLocationClient)

            // The validator clears the status view so lookup text for an earlier number is not
            // left on screen, and it always returns true.
            this.binding.trackingNo.validate({ s ->
                this.binding.sendStatusView.text = ""
                true
            },"")
            // With TYPE_NULL no soft keyboard opens for this field, and the focus listeners below
            // also hide the keyboard whenever one of these fields or the send button gains focus.
            this.binding.trackingNo.inputType = InputType.TYPE_NULL
            this.binding.trackingNo.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) hideKeyboard(this)
                }
            this.binding.upliftmentNo.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) hideKeyboard(this)
                }
            this.binding.srcComment.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) hideKeyboard(this)
                }
            this.binding.sendButton.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) hideKeyboard(this)
            }
        }
        catch (e: Exception)
        {
            // Any setup failure is shown in a dialog instead of ending the activity.
            showErrorDialog(this, "Create Error", e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates started in onCreate with the same client.
        stopLocationUpdates(fusedLocationClient)
    }

    fun doSendAssetClick(view: View)
    {
        // The message shows the tracking number as it reads now. Only the confirm callback sends,
        // and the empty cancel callback leaves the form unchanged.
        showConfirmationDialog(this, "Send asset", "Send asset with tracking number ${this.binding.trackingNo.text}",
            {
                this.doSendAsset()
            },
            {

            })
    }

    /**
     * Appends rather than replaces, so callers clear the view first. Null fields print as empty
     * text, e.g. a null SrcBranchName gives "From : Acme " with a trailing space.
     */
    fun displayLookupInfo(transferItem: VPTransfer){
        this.binding.sendStatusView.append("Asset: ${transferItem.SrcAssetNo ?: ""}")
        this.binding.sendStatusView.append("\nFrom : ${transferItem.SrcCompanyName ?: ""} ${transferItem.SrcBranchName ?: ""}")
        this.binding.sendStatusView.append("\nTo : ${transferItem.DstCompanyName ?: ""} ${transferItem.DstBranchName ?: ""}")
        this.binding.sendStatusView.append("\n${transferItem.SourceType ?: ""} ${transferItem.SourceDocRef ?: ""}")
    }


    fun clearLookupInfo(){
        this.binding.sendStatusView.text = ""
    }

    fun doValidateTrackingNoSend(view: View)
    {
        lifecycleScope
            .launch(Dispatchers.Main) {
            // Created before the try so both the catch and the finally can close it. Closing twice
            // happens on the error path.
            var progress = CustomProgressBar()
            try {
                progress.show(this@CompanyTransferSendActivity, "Validating...")
                clearLookupInfo()

                // The validation request carries no location, unlike the send request built in
                // doSendAsset.
                val selectedTransfer = VPCompanyTransferSend(
                    UpliftNo = this@CompanyTransferSendActivity.binding.upliftmentNo.text.toString(),
                    TrackingNo = this@CompanyTransferSendActivity.binding.trackingNo.text.toString(),
                    SrcComment = this@CompanyTransferSendActivity.binding.srcComment.text.toString(),
                    SrcGcsLoc = null
                )
                // A one-item list is sent and only the first returned item is read.
                val transferItems = ValuePlusService.validateAddCompanyTransferSendList(listOf<VPCompanyTransferSend>(selectedTransfer))

                // An empty result is turned into an exception so it reaches the user as a
                // "Validate Error" dialog.
                if (transferItems.isEmpty()) throw Exception("No validation returned for tracking no ${this@CompanyTransferSendActivity.binding.trackingNo.text}")
                val transferItem: VPTransfer = transferItems[0]
                this@CompanyTransferSendActivity.displayLookupInfo(transferItem)

                // Selecting the whole number and refocusing means the next entry overwrites it.
                this@CompanyTransferSendActivity.binding.trackingNo.selectAll()
                this@CompanyTransferSendActivity.binding.trackingNo.requestFocus()
            } catch (e: Exception) {
                progress.close()
                // Rethrowing cancellation lets the coroutine end normally when the lifecycle scope
                // is cancelled, instead of showing an error dialog.
                if (e is CancellationException) throw e
                showErrorDialog(this@CompanyTransferSendActivity, "Validate Error", e.message)
            } finally {
                progress.close()
            }
        }
    }

    fun doSendAsset() {
        // Set to true only after both location listeners are registered. The finally below uses it
        // to decide whether to re-enable the button at once.
        var sending = false
        try {
            try {
                // Disabled while the location checks and the send run, to block a second send from
                // repeated taps.
                this.binding.sendButton.isEnabled = false

                if (!MyApp.instance.isLocationEnabled()) {
                    showErrorDialog(this, "Location", "Location must be enabled")
                    // This return still runs the finally, which re-enables the button.
                    return
                }

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is asked for and this attempt ends. The user taps send again once
                    // access is granted.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        0
                    )
                    return
                }

                // The listener runs later, after doSendAsset has returned. The coroutine it
                // launches is tied to the activity's lifecycle.
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        val progress = CustomProgressBar()
                        try {
                            progress.show(this@CompanyTransferSendActivity, "Saving...")
                            // Got last known location. In some rare situations this can be null.
                            if (location == null) {
                                progress.close()
                                showErrorDialog(this@CompanyTransferSendActivity,
                                    "Location Error",
                                    "Unable to get the current location"
                                )
                                return@launch
                            }

                            // For example, latitude -33.86 and longitude 151.21 give
                            // "-33.86:151.21".
                            val locationStr = "${location.latitude}:${location.longitude}"
                            var selectedTransfer = VPCompanyTransferSend(
                                UpliftNo = this@CompanyTransferSendActivity.binding.upliftmentNo.text.toString(),
                                TrackingNo = this@CompanyTransferSendActivity.binding.trackingNo.text.toString(),
                                SrcComment = this@CompanyTransferSendActivity.binding.srcComment.text.toString(),
                                SrcGcsLoc = locationStr
                            )
                            // The request is built the same way as in validation, with the
                            // location added.
                            val transferItems =
                                ValuePlusService.doCompanyTransferSend(listOf<VPCompanyTransferSend>(selectedTransfer))

                            // An empty result makes this index throw, and the catch reports it as
                            // "Send Asset Error". The item is not used further.
                            val transferItem: VPTransfer = transferItems[0]
                            // The form is cleared and focus goes back to the tracking number,
                            // ready for the next asset.
                            this@CompanyTransferSendActivity.clearLookupInfo()
                            this@CompanyTransferSendActivity.binding.trackingNo.text.clear()
                            this@CompanyTransferSendActivity.binding.upliftmentNo.text.clear()
                            this@CompanyTransferSendActivity.binding.srcComment.text.clear()
                            this@CompanyTransferSendActivity.binding.trackingNo.requestFocus()
                            showMsgDialog(this@CompanyTransferSendActivity, "Send", "Asset send complete")
                        } catch (e: Exception) {
                            progress.close()
                            if (e is CancellationException) throw e
                            showErrorDialog(this@CompanyTransferSendActivity,
                                "Send Asset Error",
                                e.message
                            )
                        } finally {
                            progress.close()
                            // Re-enabled on success, on failure and after the null-location
                            // return, which all pass through this finally.
                            this@CompanyTransferSendActivity.binding.sendButton.isEnabled = true
                        }
                    }
                }.addOnFailureListener { exception: Exception ->
                    this@CompanyTransferSendActivity.binding.sendButton.isEnabled = true
                    // A failed location read never reaches the coroutine, so the button is
                    // re-enabled here.
                    showErrorDialog(this@CompanyTransferSendActivity,
                        "Location Error",
                        exception.message
                    )
                }
                sending = true
            } catch (e: Exception) {
                // Catches errors from the enabled check, the permission check or registering the
                // listeners.
                showErrorDialog(this, "Location Error", e.message)
            }
            finally {
                // Runs on every exit, including the early returns above. Once the location request
                // is registered, the send continues later in the location listener and re-enables
                // the button when it ends.
                if (!sending) this.binding.sendButton.isEnabled = true
            }
        } catch (e: Exception) {
            // Reports anything thrown by the inner catch or finally.
            showErrorDialog(this, "Save Error", e.message)
        }

    }
}
