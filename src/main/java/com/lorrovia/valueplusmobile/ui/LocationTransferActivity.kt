/*
 * Looks up an asset by tracking number and records its move to a destination location, with a
 * comment and the device's coordinates. onCreate builds the toolbar from intent extras, starts
 * location updates through the fused client and keeps the soft keyboard hidden on the three input
 * fields; onDestroy stops the updates with that same client. Validation fetches the asset and
 * writes it into the status view. A transfer checks that location is enabled and permitted, reads
 * the last known location and sends one VPLocationTransfer record. Both network paths run in
 * lifecycleScope on the main dispatcher behind a progress bar.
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
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPLocationTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityLocationTransferBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocationTransferActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityLocationTransferBinding

    // GPS
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationTransferBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.myToolbar)
        // The icon falls back to 0 when the "Image" extra is absent; title and subtitle become
        // null when their extras are missing.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))

        // Start Location Updates
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        configLocationUpdates(this, this)
        // The client must be assigned before this call and before onDestroy, which stops the
        // updates on the same instance.
        startLocationUpdates(this, this, fusedLocationClient)

        // TYPE_NULL keeps the soft keyboard from opening for this field; the focus listeners below
        // also hide the keyboard whenever any of the three fields gains focus.
        binding.trackingNo.setInputType(InputType.TYPE_NULL)
        binding.trackingNo.setOnFocusChangeListener { v, hasFocus ->  // Hide keyboard
            if( hasFocus ) {
                hideKeyboard(this)
            }
        }
        binding.dstLocationEdit.setOnFocusChangeListener { v, hasFocus ->  // Hide keyboard
            if( hasFocus ) {
                hideKeyboard(this)
            }
        }
        binding.dstComment.setOnFocusChangeListener { v, hasFocus ->  // Hide keyboard
            if( hasFocus ) {
                hideKeyboard(this)
            }
        }
    } // onCreate

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient) // Stop Location Updates
    } // onDestroy

    fun displayLookupInfo( transferItem: VPAsset ) {
        // The status view is appended to, not replaced, so callers clear it first; an asset A1
        // "Pump" at "Store" shows as "Asset: A1 Pump" then "Current Location: Store".
        binding.sendStatusView.append("Asset: ${transferItem.AssetNo}")
        binding.sendStatusView.append(" ${transferItem.Description}")
        binding.sendStatusView.append("\nCurrent Location: ${transferItem.Location}")
    }

    fun clearLookupInfo() {
        binding.sendStatusView.setText("")
    }

    fun doValidateTrackingNoReceive(view:View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progBar = CustomProgressBar()
            try {
                progBar.show(this@LocationTransferActivity, "Validating...")
                clearLookupInfo()

                val trackingNo: String = binding.trackingNo.text.toString()
                val dstLocEdit: String = binding.dstLocationEdit.text.toString()
                val dstComment: String = binding.dstComment.text.toString()

                val sendList: List<VPLocationTransfer> = listOf(
                    VPLocationTransfer( trackingNo, dstLocEdit, dstComment, null )
                )

                // A null lookup result becomes an exception, so the user sees it in the error
                // dialog instead of an empty status view.
                val lookupItem: VPAsset = ( ValuePlusService.getBranchAsset(null, binding.trackingNo.text.toString()) )
                    ?: throw Exception( "No validation returned for tracking no " + binding.trackingNo.text )

                displayLookupInfo( lookupItem )
            } catch(e:Exception) {
                progBar.close()
                // Cancellation is rethrown so the coroutine can stop without an error dialog;
                // finally still closes the progress bar.
                if (e is CancellationException) throw e
                showErrorDialog( this@LocationTransferActivity, "Validate Error", e.message )
            } finally {
                progBar.close()
            }
        }
    }

    fun doTransferAsset(view:View) {
        // Becomes true only once both location listeners are registered; from then on the
        // callbacks, not this method, re-enable the button.
        var saving = false
        try {
            try {
                binding.saveAuditButton.isEnabled = false // Disable button

                // Early returns leave saving false, so the finally below re-enables the button.
                if(!MyApp.instance.isLocationEnabled()) {
                    showErrorDialog( this, "Location", "Location must be enabled" )
                    return
                }

                // The transfer goes ahead if either the fine or the coarse permission is granted;
                // only when both are denied are both requested, with request code 0.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request permissions if not already granted
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        0
                    )
                    // The save does not resume here after the prompt; the user must press the
                    // button again.
                    return
                }

                // The fix arrives asynchronously; the save runs inside the success callback, after
                // this method has already returned, and the button stays disabled until it ends.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            val progBar = CustomProgressBar()
                            try {
                                progBar.show(this@LocationTransferActivity, "Saving...")

                                // lastLocation can deliver null, for example when no recent fix
                                // exists; the finally still re-enables the button.
                                if( location == null ) {
                                    progBar.close()
                                    showErrorDialog( this@LocationTransferActivity, "Location Error", "Unable to get the current location" )
                                    return@launch
                                }

                                // Latitude and longitude are joined with a colon, e.g. 51.5 and
                                // -0.12 become "51.5:-0.12".
                                val coords = location.latitude.toString() + ":" + location.longitude.toString()
                                val trnSend = VPLocationTransfer( binding.trackingNo.text.toString(),
                                    binding.dstLocationEdit.text?.toString() ?: "",
                                    binding.dstComment.text.toString(),
                                    coords)
                                val rowsSend = ValuePlusService.doLocationTransfer( listOf( trnSend ) )

                                // The inputs are cleared only after a successful send; on an error
                                // they stay filled so the user can retry.
                                clearLookupInfo()
                                binding.trackingNo.text.clear()
                                binding.dstLocationEdit.text.clear()
                                binding.dstComment.text.clear()

                                showMsgDialog( this@LocationTransferActivity, "Receive", "Asset transfer complete" )
                            } catch (e: Exception) {
                                progBar.close()
                                if (e is CancellationException) throw e
                                showErrorDialog( this@LocationTransferActivity, "Asset Transfer Error", e.message )
                            } finally {
                                progBar.close()
                                // Runs after success, error and a null location alike, so the
                                // button never stays disabled once the callback has run.
                                binding.saveAuditButton.isEnabled = true
                            }
                        }
                    }
                    .addOnFailureListener { ex ->
                        // Failed to get the current location
                        binding.saveAuditButton.isEnabled = true
                        // The failure path has no coroutine or progress bar, so it re-enables the
                        // button itself.
                        showErrorDialog( this, "Location Error", ex.message )
                    }
                // Reached only when no exception was thrown while registering the listeners.
                saving = true
            } catch(ex:Exception) {
                showErrorDialog( this, "Location Error", ex.message )
            } finally {
                // Re-enables the button after an early return or an exception, but not while a
                // location request is still pending.
                if (!saving) binding.saveAuditButton.isEnabled = true
            }
        } catch(e:Exception) {
            // Catches exceptions thrown from the inner catch or finally, such as a failure in
            // showing the first error dialog.
            showErrorDialog( this, "Save Error", e.message )
        }
    }

}
