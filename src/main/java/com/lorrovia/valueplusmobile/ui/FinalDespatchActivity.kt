/*
 * Drives a screen with two actions against the asset service. Validating a tracking number shows
 * the looked-up asset in a status view. Confirming a despatch sends the device's coordinates along
 * with the entered uplift number, tracking number and comment. Location updates start in onCreate
 * and stop in onDestroy, and the despatch uses the fused client's last known location. Each action
 * runs in lifecycleScope on the main thread, shows a progress bar while the service call suspends,
 * and reports failures in an error dialog.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPConfirmFinalSend
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityFinalDespatchBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Final despatch of a disposed asset: look it up by tracking number, then confirm it as sent off
 * site with its uplift number and comment.
 */
class FinalDespatchActivity : AppCompatActivity() {

    /**
     * The binding is set in onCreate, before any handler can read the views.
     */
    lateinit var binding: ActivityFinalDespatchBinding

    /**
     * Created in onCreate and used by both onDestroy and the despatch, so neither may run before
     * onCreate.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFinalDespatchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.myToolbar)
        // The toolbar icon, title and subtitle come from the launching intent; a missing Image
        // extra passes 0 as the icon.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        configLocationUpdates(this, this)
        startLocationUpdates(this, this, fusedLocationClient)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient)
    }

    /**
     * Appends rather than replaces, so callers clear the view first. The output lines are the
     * asset number with its description, then Status, then Disposed.
     */
    fun displayLookupInfo(asset: VPAsset) {
        binding.sendStatusView.append("Asset: ${asset.AssetNo}")
        binding.sendStatusView.append(" ${asset.Description}")
        binding.sendStatusView.append("\nStatus: ${asset.AssetStatus}")
        binding.sendStatusView.append("\nDisposed: ${asset.DisposedDate}")
    }

    fun clearLookupInfo() {
        binding.sendStatusView.setText("")
    }

    fun doValidateTrackingNo(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val progBar = CustomProgressBar()
            try {
                progBar.show(this@FinalDespatchActivity, "Validating...")
                clearLookupInfo()
                // The first argument is passed as null. A null lookup result becomes an exception
                // so that it shows in the error dialog.
                val lookupItem: VPAsset = ValuePlusService.getBranchAsset(null, binding.trackingNo.text.toString())
                    ?: throw Exception("No validation returned for tracking no " + binding.trackingNo.text)
                displayLookupInfo(lookupItem)
            } catch (e: Exception) {
                // The bar is closed before the dialog appears; the finally block closes it again
                // on every path.
                progBar.close()
                // Cancellation, for example when lifecycleScope is cancelled as the activity is
                // destroyed, is rethrown rather than shown as an error.
                if (e is CancellationException) throw e
                showErrorDialog(this@FinalDespatchActivity, "Validate Error", e.message)
            } finally {
                progBar.close()
            }
        }
    }

    fun doDespatchAsset(view: View) {
        if (!MyApp.instance.isLocationEnabled()) {
            showErrorDialog(this, "Location", "Location must be enabled")
            return
        }
        // Both permissions are requested only when neither fine nor coarse location is granted.
        // The method then returns, so the user must tap again after granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                0
            )
            return
        }
        // The button is disabled so a second despatch cannot start while one is in flight. Every
        // path below re-enables it, and the finally block covers the null-location return too.
        binding.saveAuditButton.isEnabled = false
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                lifecycleScope.launch(Dispatchers.Main) {
                    val progBar = CustomProgressBar()
                    try {
                        progBar.show(this@FinalDespatchActivity, "Saving...")
                        // lastLocation can be null when no fix is available, and the save is
                        // abandoned with an error.
                        if (location == null) {
                            progBar.close()
                            showErrorDialog(this@FinalDespatchActivity, "Location Error", "Unable to get the current location")
                            return@launch
                        }
                        // Latitude and longitude are joined by a colon; for example, 51.5 and
                        // -0.12 give "51.5:-0.12".
                        val coords = location.latitude.toString() + ":" + location.longitude.toString()
                        // The arguments, in order, are the uplift number, null, the tracking
                        // number, the comment and the coordinates.
                        val finalSend = VPConfirmFinalSend(
                            binding.upliftmentNo.text.toString(),
                            null,
                            binding.trackingNo.text.toString(),
                            binding.dstComment.text.toString(),
                            coords
                        )
                        // The single despatch is sent as a one-item list.
                        ValuePlusService.doLocationConfirmOffsiteTransfer(listOf(finalSend))
                        // The inputs are cleared only after the call succeeds, so on failure the
                        // entered values stay for a retry.
                        clearLookupInfo()
                        binding.trackingNo.text.clear()
                        binding.upliftmentNo.text.clear()
                        binding.dstComment.text.clear()
                        showMsgDialog(this@FinalDespatchActivity, "Final Despatch", "Asset despatch complete")
                    } catch (e: Exception) {
                        progBar.close()
                        if (e is CancellationException) throw e
                        showErrorDialog(this@FinalDespatchActivity, "Final Despatch Error", e.message)
                    } finally {
                        progBar.close()
                        binding.saveAuditButton.isEnabled = true
                    }
                }
            }
            .addOnFailureListener { ex ->
                binding.saveAuditButton.isEnabled = true
                // If the location cannot be obtained, the button is re-enabled and the listener's
                // exception message is shown.
                showErrorDialog(this, "Location Error", ex.message)
            }
    }
}
