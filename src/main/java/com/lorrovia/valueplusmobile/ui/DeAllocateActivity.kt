/*
 * An activity for looking up an asset by tracking number, listing its allocations, and then
 * sending a deallocation tagged with the device's last known coordinates. onCreate fills the
 * toolbar from intent extras and starts location updates, which onDestroy stops. The validate
 * handler clears the status view, fetches the asset and then its allocations inside a coroutine,
 * and appends each result to the view. The deallocate handler checks location settings and
 * permission, asks for the last location, and then builds and sends one VPTranDeAlloc. It disables
 * the save button at the start, and whichever path ends the work enables it again.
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
import com.lorrovia.valueplusmobile.data.VPTranDeAlloc
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityDeAllocateBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * doValidateDeAllocateAsset and doDeAllocateAsset take a single View, which is the signature
 * Android needs for click handlers bound from layout XML.
 */
class DeAllocateActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read by every other method, so none of them may run before
     * onCreate.
     */
    lateinit var binding: ActivityDeAllocateBinding
    //Manage GPS location functions
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeAllocateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.myToolbar) // Set the toolbar as action bar
        // Retrieve and set the image and text
        val imageResId = intent.getIntExtra("Image", 0)
        supportActionBar?.setIcon(imageResId) // Display icon in Toolbar

        // Retrieve and display the text as the title
        val title = intent.getStringExtra("Title")
        val description = intent.getStringExtra("Description")
        supportActionBar?.title = title
        supportActionBar?.subtitle=description

        //Manage GPS location functions
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        //Manage GPS location functions
        configLocationUpdates(this, this)            // Configure location updates
        // Periodic updates run for the activity's whole life and are paired with
        // stopLocationUpdates in onDestroy.
        startLocationUpdates(this, this, fusedLocationClient)     // Start periodic location updates

        // TYPE_NULL stops the soft keyboard from opening for typing in this field, so its text
        // comes from other input such as hardware keys.
        binding.trackingNo.inputType= InputType.TYPE_NULL
        // These listeners act only when a field gains focus, not when it loses focus; the same
        // handler is set on all four input fields.
        binding.trackingNo.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }
        binding.dstAllocNoEdit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }
        binding.dstQuantityEdit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }
        binding.dstComment.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                hideKeyboard(this)
            }
        }
    }

    /**
     * Relies on fusedLocationClient having been set in onCreate; a lateinit read before then would
     * throw.
     */
    override fun onDestroy() {
        super.onDestroy()
        //Manage GPS location functions
        stopLocationUpdates(fusedLocationClient)                      // Stop location updates
    }

    /**
     * Appends rather than replaces, so callers must call clearLookupInfo first, as
     * doValidateDeAllocateAsset does. Null text fields print as empty, and quantities print as
     * they are.
     */
    fun displayLookupInfo(transferItem: VPAsset ) {
        binding.sendStatusView.append("Asset: ${transferItem.AssetNo?:""}")
        binding.sendStatusView.append(" ${transferItem.Description?:""}")
        binding.sendStatusView.append("\nQuantity: ${transferItem.Quantity}")
        binding.sendStatusView.append("\nQuantity allocated: ${transferItem.QuantityAlloc}")
        binding.sendStatusView.append("\nCurrent Location: ${transferItem.Location?:""}")
    }
    /**
     * Allocation number and status are always written for each allocation; the other fields appear
     * only when present. AllocEntity is skipped when blank, but the other fields are skipped only
     * when empty, so a whitespace-only contract still prints. An empty list appends nothing.
     */
    fun displayAllocLookupInfo(allocItems:List<VPAlloc>) {
        for (alloc in allocItems) {
            binding.sendStatusView.append("\nAllocation No: ${alloc.AllocNo}")
            binding.sendStatusView.append("\nStatus: ${alloc.AllocStatus?:""}")
            if (!alloc.AllocEntity.isNullOrBlank()) {
                binding.sendStatusView.append("\nAllocated Entity: ${alloc.AllocEntity?:""}")
            }
            if (!alloc.AllocContract.isNullOrEmpty()) {
                binding.sendStatusView.append("\nAllocated Contract: ${alloc.AllocContract?:""}")
            }
            if (!alloc.AllocCustomer.isNullOrEmpty()) {
                binding.sendStatusView.append("\nAllocated Customer: ${alloc.AllocCustomer?:""}")
            }
            if (!alloc.AllocLocation.isNullOrEmpty()) {
                binding.sendStatusView.append("\nAllocated Location: ${alloc.AllocLocation?:""}")
            }
            if (!alloc.AllocType.isNullOrEmpty()) {
                binding.sendStatusView.append("\nAllocated Doc Type: ${alloc.AllocType?:""}")
            }
            if (!alloc.AllocDocRef.isNullOrEmpty()) {
                binding.sendStatusView.append("\nAllocated Doc Ref: ${alloc.AllocDocRef?:""}")
            }
        }


    }

    /**
     * Wipes everything appended by the two display methods.
     */
    fun clearLookupInfo(){
        binding.sendStatusView.text = ""
    }

    /**
     * The coroutine runs on the Main dispatcher, so the service calls are invoked from the UI
     * thread's coroutine context. It is tied to lifecycleScope, so it is cancelled when the
     * activity is destroyed.
     */
    fun doValidateDeAllocateAsset(view: View) {

        // Launch a coroutine in the Main (UI) dispatcher
        lifecycleScope.launch(Dispatchers.Main) {
            val loading = CustomProgressBar()
            try {
                // Start the progress bar
                loading.show(this@DeAllocateActivity, "Validating...")

                // Clear existing values
                clearLookupInfo()

                // Get the asset from the service
               val gotTransferItem = ValuePlusService.getBranchAsset(null, binding.trackingNo.text.toString())
               // A null asset throws, so the allocation lookup is skipped and the status view
               // stays cleared while the error dialog shows the tracking number.
               if (gotTransferItem != null) {
                   // Update GUI on the UI thread
                   displayLookupInfo(gotTransferItem)
               } else {
                   throw Exception("No validation returned for tracking no ${binding.trackingNo.text}")
               }
                // Get the allocations from the service
                val gotAllocItems = ValuePlusService.getAssetAllocationList(binding.trackingNo.text.toString())
                // Update GUI on the UI thread
                displayAllocLookupInfo(gotAllocItems)

            } catch ( e: Exception) {
                // Close the progress bar
                loading.close()
                // Cancellation is rethrown so lifecycleScope cancellation ends the coroutine
                // without an error dialog. loading.close runs here and again in finally, so close
                // must tolerate being called twice.
                if (e is CancellationException) throw e
                showErrorDialog(this@DeAllocateActivity, "Validate Error", e.message)
            } finally {
                // Close the progress bar
                loading.close()
            }
        }
    }

    /**
     * Runs the preconditions synchronously, then hands the save to the asynchronous lastLocation
     * callback. The saving flag tells the finally block whether that callback now owns re-enabling
     * the button.
     */
    fun doDeAllocateAsset(view: View) {
        // Becomes true only once both location listeners are registered.
        var saving = false

        try {

            // An early return inside this try still runs the finally below with saving false, so
            // the button is enabled again.
            try {
                //Disabled button to prevent user from pressing it multiple times
                binding.saveAuditButton.isEnabled = false
                //Location must be enabled
                if (MyApp.instance.isLocationEnabled() == false) {
                    //Location must exist
                    showErrorDialog(this, "Location", "Location must be enabled")
                    //Exit procedure
                    return
                }

                // Call for permission if not granted
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 0 asks for both location permissions. Nothing here retries the
                    // save after the user answers, so the user must press the button again, which
                    // reruns these checks.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        0
                    )
                    // Returns before saving is set, so the finally re-enables the button.
                    return
                }
                // The task completes later on the main thread, after this method has returned. The
                // location it gives can be null when no fix is available.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        // Launch a coroutine in the Main (UI) dispatcher
                        lifecycleScope.launch(Dispatchers.Main) {
                            val loading = CustomProgressBar()
                            try {
                                // Start the progress bar
                                loading.show(this@DeAllocateActivity, "Saving...")

                                // A null location ends the coroutine early. Its finally still
                                // closes the progress bar and re-enables the button.
                                location ?: run {
                                    // Close the progress bar
                                    loading.close()
                                    //Exit procedure
                                    showErrorDialog(this@DeAllocateActivity, "Location Error", "Unable to get the current location")
                                    return@launch
                                }
                                //Build the Lat/Long string
                                val latLong = location.latitude.toString() + ":" + location.longitude.toString()

                                //You must have an allocation no
                                if (binding.dstAllocNoEdit.text.isBlank()) {
                                    // Messages from the exceptions thrown in this block are shown
                                    // by the catch below as the error dialog text.
                                    throw Exception("Please provide an allocation number")
                                }
                                val allocNoString = binding.dstAllocNoEdit.text.toString()
                                // toInt throws NumberFormatException for text such as "12a", or
                                // for values beyond Int range such as "3000000000", and the dialog
                                // reports it.
                                val allocNo = allocNoString.toInt()
                                //You must have a tracking reference
                                if (binding.trackingNo.text.isBlank()) {
                                    throw Exception("Please provide a tracking number")
                                }
                                val trackingRef = binding.trackingNo.text.toString()
                                //Comment is always optional
                                val comment = binding.dstComment.text.toString()
                                //Qty will be null if blank
                                val qtyString = if (binding.dstQuantityEdit.text.isBlank()) {
                                    null
                                } else {
                                    binding.dstQuantityEdit.text.toString()
                                }
                                // A blank quantity sends null, and "5" sends 5; non-numeric text
                                // throws just as the allocation number does.
                                val qty = qtyString?.toInt()

                                // One record is sent. latLong has the form "latitude:longitude",
                                // for example "-33.9:18.4", and comment may be empty.
                                val allocItem =  VPTranDeAlloc(allocNo, trackingRef, null,comment,qty,null,latLong)
                                val allocItems=listOf(allocItem)

                                // Send the deallocation to the service
                                ValuePlusService.doDeAllocateAssetList(allocItems)
                                // Update GUI on the UI thread
                                clearLookupInfo()
                                // Fields are cleared only after the service call returns without
                                // throwing, so a failed send keeps the user's input for another
                                // try.
                                binding.trackingNo.text.clear()
                                binding.dstAllocNoEdit.text.clear()
                                binding.dstQuantityEdit.text.clear()
                                binding.dstComment.text.clear()
                                showMsgDialog(this@DeAllocateActivity, "Deallocate", "Asset deallocation complete")
                            }
                            catch (e: Exception) {
                                // Close the progress bar
                                loading.close()
                                // Same cancellation handling as in validation; other errors are
                                // shown under the deallocation title.
                                if (e is CancellationException) throw e
                                showErrorDialog(this@DeAllocateActivity, "Asset deallocation Error", e.message)
                            } finally {
                                // Close the progress bar
                                loading.close()
                                //Enables button to allow user to press it again if required
                                binding.saveAuditButton.isEnabled = true
                            }
                        }
                    }
                    // Handles the case when the task fails
                    .addOnFailureListener { exception: Exception ->
                        binding.saveAuditButton.isEnabled = true
                        // The coroutine never starts on failure, so this listener re-enables the
                        // button itself.
                        showErrorDialog(this, "Location Error", exception.message)
                    }
                // Set last, so if building the task chain throws, saving stays false and the
                // finally re-enables the button.
                saving = true

            }catch (e: Exception) {
                // Catches errors raised while checking permissions or registering the location
                // listeners.
                showErrorDialog(this, "Location Error", e.message)
            } finally {
                //Enables button to allow user to press it again if required, unless the save
                //started above does that when it ends
                if (!saving) binding.saveAuditButton.isEnabled = true
            }
        } catch (e: Exception) {
            // Catches anything thrown by the inner catch or finally blocks, such as a failing
            // dialog call.
            showErrorDialog(this, "Save Error", e.message)
        }

    }

}
