/*
 * Looks up an asset by tracking number and records an allocation for it, tagged with the device's
 * last known position. onCreate sets up the binding and toolbar from intent extras and starts
 * location updates, which onDestroy stops. doValidateAllocateAsset fetches the asset and its
 * allocations from ValuePlusService and writes them as text into sendStatusView. doAllocateAsset
 * checks location settings and permission, reads the last location, builds one VPTranAlloc from
 * the form fields and sends it. Service calls run in lifecycleScope coroutines on the main
 * dispatcher behind a CustomProgressBar, and saveAuditButton stays disabled while a save is
 * pending.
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
import com.lorrovia.valueplusmobile.data.VPAlloc
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPTranAlloc
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAllocateBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AllocateActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and used by every other method, so none of them may run before
     * onCreate.
     */
    lateinit var binding: ActivityAllocateBinding
    /**
     * The same client is used to start and stop updates and to read lastLocation when saving.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAllocateBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setSupportActionBar(binding.myToolbar)
        // A missing "Image" extra gives icon resource 0, and missing title or description extras
        // give null text.
        supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
        supportActionBar?.title = intent.getStringExtra("Title")
        supportActionBar?.subtitle = intent.getStringExtra("Description")

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Configuration runs before updates start, and the updates started here are stopped in
        // onDestroy with the same client.
        configLocationUpdates(this, this)
        startLocationUpdates(this, this, fusedLocationClient)

        // disable keyboard input & hide keyboard widgets for some controls
        binding.trackingNo.inputType = InputType.TYPE_NULL

        // Each of the four form fields hides the soft keyboard when it gains focus, and trackingNo
        // also takes no typed input because of TYPE_NULL.
        binding.trackingNo.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }

        binding.dstEntityEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }

        binding.dstQuantityEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }

        binding.dstComment.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient)
    }

    /**
     * Appends rather than replaces, so callers clear the view first; null text fields print as
     * empty, while the quantities print as they are.
     */
    fun displayLookupInfo(transferItem: VPAsset) {
        binding.sendStatusView.append("Asset: ${transferItem.AssetNo ?: ""}")
        binding.sendStatusView.append(" ${transferItem.Description ?: ""}")
        binding.sendStatusView.append("\nQuantity: ${transferItem.Quantity}")
        binding.sendStatusView.append("\nQuantity allocated: ${transferItem.QuantityAlloc}")
        binding.sendStatusView.append("\nCurrent Location: ${transferItem.Location ?: ""}")
    }

    /**
     * Adds one block per allocation after the asset block, each line starting with a newline;
     * optional fields appear only when non-empty, and an empty list adds nothing.
     */
    fun displayAllocLookupInfo(allocItems: List<VPAlloc>) {
        allocItems.forEach { alloc ->
            binding.sendStatusView.append("\nAllocation No: ${alloc.AllocNo}")
            binding.sendStatusView.append("\nStatus: ${alloc.AllocStatus ?: ""}")
            if (!alloc.AllocEntity.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Entity: ${alloc.AllocEntity ?: ""}")
            if (!alloc.AllocContract.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Contract: ${alloc.AllocContract ?: ""}")
            if (!alloc.AllocCustomer.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Customer: ${alloc.AllocCustomer ?: ""}")
            if (!alloc.AllocLocation.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Location: ${alloc.AllocLocation ?: ""}")
            if (!alloc.AllocType.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Doc Type: ${alloc.AllocType ?: ""}")
            if (!alloc.AllocDocRef.isNullOrEmpty()) binding.sendStatusView.append("\nAllocated Doc Ref: ${alloc.AllocDocRef ?: ""}")
        }
    }

    fun clearLookupInfo() {
        binding.sendStatusView.text = ""
    }

    fun doValidateAllocateAsset(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val bar = CustomProgressBar()

            try {
                bar.show(this@AllocateActivity,"Validating...")
                clearLookupInfo()

                // A null result is turned into an exception so that it reaches the same error
                // dialog as a failed call.
                val transferItem = ValuePlusService.getBranchAsset(null, binding.trackingNo.text.toString())
                if (transferItem != null) {
                    displayLookupInfo(transferItem)
                    // Allocations are fetched only once the asset lookup has succeeded.
                    val allocItems = ValuePlusService.getAssetAllocationList(binding.trackingNo.text.toString())
                    displayAllocLookupInfo(allocItems)
                } else {
                    throw Exception("No validation returned for tracking no ${binding.trackingNo.text}")
                }
            } catch (e: Exception) {
                // The bar is closed before the dialog appears, and the finally block closes it
                // again on every path.
                bar.close()
                // Cancellation is rethrown so that a cancelled coroutine ends quietly instead of
                // showing an error dialog.
                if (e is CancellationException) throw e
                showErrorDialog(this@AllocateActivity,"Validate Error",e.message)
                return@launch
            } finally {
                bar.close()
            }
        }
    }

    fun doAllocateAsset(view: View) {
        // Becomes true only once the lastLocation listeners are registered; from then on those
        // listeners, not the finally block below, re-enable the button.
        var saving = false
        try {
            try {
                binding.saveAuditButton.isEnabled = false
                // If location is off, only a dialog is shown, and the finally block re-enables the
                // button.
                if (MyApp.instance.isLocationEnabled()) {
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Nothing is saved on this tap; the button comes back through the finally
                        // block, and the user has to tap again after granting permission.
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            0
                        )
                    }
                    else {
                        // The result arrives asynchronously, and a successful task can still
                        // deliver a null location.
                        fusedLocationClient.lastLocation
                            .addOnSuccessListener { location : Location? ->
                                lifecycleScope.launch(Dispatchers.Main) {
                                    val bar = CustomProgressBar()
                                    try {
                                        bar.show(this@AllocateActivity,"Saving...")
                                        // Without a position the save is abandoned, and the
                                        // finally block still re-enables the button.
                                        if (location == null) {
                                            bar.close()
                                            showErrorDialog(this@AllocateActivity,"Location Error","Unable to get the current location")
                                            return@launch
                                        }
                                        val trackingNo = binding.trackingNo.text.toString()
                                        val allocEntity = null
                                        val dstEntity = binding.dstEntityEdit.text?.toString() ?: ""
                                        // A blank field sends null, and "12" sends 12; text that
                                        // is not an integer throws NumberFormatException, which is
                                        // shown as an allocation error.
                                        val dstQuantity = if (binding.dstQuantityEdit.text.isBlank()) null else binding.dstQuantityEdit.text.toString().toInt()
                                        val dstComment = binding.dstComment.text.toString()
                                        // Latitude and longitude are joined by a colon, for
                                        // example 51.5 and -0.12 become "51.5:-0.12".
                                        val geoloc = "${location.latitude}:${location.longitude}"

                                        // A one-element list in which only tracking number,
                                        // entity, quantity, comment and position are set, with
                                        // every other field null.
                                        val assetTransfers = listOf(
                                            VPTranAlloc(trackingNo, null, null, null, dstEntity, null, null, null, dstQuantity, dstComment, null, geoloc)
                                        )
                                        ValuePlusService.doAllocateAssetList(assetTransfers)
                                        // The form is cleared only after the service call returns
                                        // without throwing, so a failed save keeps the input for
                                        // another try.
                                        clearLookupInfo()
                                        binding.trackingNo.text.clear()
                                        binding.dstEntityEdit.text.clear()
                                        binding.dstQuantityEdit.text.clear()
                                        binding.dstComment.text.clear()
                                        showMsgDialog(this@AllocateActivity,"Allocate", "Asset allocation complete")
                                    } catch (e: Exception) {
                                        bar.close()
                                        if (e is CancellationException) throw e
                                        showErrorDialog(this@AllocateActivity,"Asset allocation Error",e.message)
                                        return@launch
                                    } finally {
                                        bar.close()
                                        // Runs when the coroutine finishes, whether it succeeded,
                                        // failed or had no location.
                                        binding.saveAuditButton.isEnabled = true
                                    }
                                }
                            }
                            .addOnFailureListener { e: Exception ->
                                binding.saveAuditButton.isEnabled = true
                                // A failed location read skips the coroutine entirely, so the
                                // button has to be re-enabled here.
                                showErrorDialog(this,"Location Error",e.message)
                            }
                        // Set after both listeners are registered, which keeps the outer finally
                        // from re-enabling the button while the save is still pending.
                        saving = true
                    }
                } else {
                    showErrorDialog(this,"Location","Location must be enabled")
                }
            } catch (e: Exception) {
                // Catches errors thrown while setting up, such as from the location setting or
                // permission checks, before any listener exists.
                showErrorDialog(this,"Location Error",e.message)
            } finally {
                // Once the location request has been registered, the save re-enables the button
                // when it finishes, later in the listeners.
                if (!saving) binding.saveAuditButton.isEnabled = true
            }
        } catch (e: Exception) {
            // Catches anything thrown from the inner catch or finally blocks, including the dialog
            // call itself.
            showErrorDialog(this,"Save Error",e.message)
        }
    }
}
