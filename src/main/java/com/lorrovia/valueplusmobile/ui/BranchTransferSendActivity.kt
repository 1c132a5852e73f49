/*
 * Runs the screen that sends an asset from this branch to another one. onCreate starts location
 * updates, which onDestroy stops, and doLoadData fills the destination spinner with branch names.
 * The user can check a tracking number with doValidateTrackingNoSend. Sending goes
 * doSendAssetClick, then a confirmation dialog, then doSendAsset, which reads the last known
 * location and calls ValuePlusService.doBranchTransferSend from a coroutine. The send button stays
 * disabled from the moment doSendAsset starts until whichever path finishes last turns it back on.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.CompanyBranch
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.ValueMobileService
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.hideKeyboard
import com.lorrovia.valuemobile.data.showConfirmationDialog
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPBranchTransferSend
import com.lorrovia.valueplusmobile.data.VPInTransitTransfer
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityBranchTransferSendBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen state lives in the view binding and in the branch list; each backend call runs in
 * lifecycleScope on the main dispatcher.
 */
class BranchTransferSendActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate; every other method reads the input fields through it.
     */
    lateinit var binding : ActivityBranchTransferSendBinding
    /**
     * Created in onCreate and shared by the location update calls, onDestroy and the lastLocation
     * request in doSendAsset.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Empty until doLoadData replaces it with the fetched branches; it only supplies the spinner
     * items.
     */
    var companyBranchList = listOf<CompanyBranch>()

    /**
     * The whole setup is inside a try, so a failure at any step shows a Create Error dialog and
     * the screen stays open with whatever was set up before the failure.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)

            binding = ActivityBranchTransferSendBinding.inflate(layoutInflater)
            val view = binding.root
            setContentView(view)

            // define toolbar to use
            // setSupportActionBar actually replaces the system bar with the custom toolbar
            setSupportActionBar(binding.myToolbar)
            // define the title (icon, title and description) of the app
            supportActionBar?.setIcon(intent.getIntExtra("Image", 0))
            // getStringExtra gives null when the extra is absent, so the title and subtitle can be
            // null.
            supportActionBar?.setTitle(intent.getStringExtra("Title"))
            supportActionBar?.setSubtitle(intent.getStringExtra("Description"))

            // initialize the location service provider client
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // configure the app to receive and handle location updates
            configLocationUpdates(this, this)
            // start receiving location updates
            startLocationUpdates(this, this, fusedLocationClient)

            // TYPE_NULL stops the soft keyboard opening for the tracking number. The focus
            // listeners below also hide any keyboard already showing when each of these views
            // gains focus.
            binding.trackingNo.inputType = InputType.TYPE_NULL
            binding.trackingNo.setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus) hideKeyboard(this)
            }
            binding.dstBranchSpinner.setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus) hideKeyboard(this)
            }
            binding.upliftmentNo.setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus) hideKeyboard(this)
            }
            binding.srcComment.setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus) hideKeyboard(this)
            }
            binding.sendButton.setOnFocusChangeListener { v, hasFocus ->
                if(hasFocus) hideKeyboard(this)
            }

            // Only starts the load coroutine, so onCreate returns before the spinner has items.
            doLoadData()

        } catch (ex: Exception) {
            showErrorDialog(this, "Create Error", ex.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the location updates service
        stopLocationUpdates(fusedLocationClient)
    }

    /**
     * Branch names are sorted, then duplicates are dropped, keeping first occurrences. For
     * example, B, A, B becomes A, B, B and then A, B. Null names sort ahead of all others. With no
     * company name, the fetch is asked for an empty string.
     */
    fun doLoadData() {
        // launch coroutine
        lifecycleScope.launch(Dispatchers.Main) {
            val pdLoading = CustomProgressBar()
            try {
                // show progress bar
                pdLoading.show(this@BranchTransferSendActivity, "Loading data")

                // get company name from app
                val companyName = MyApp.instance.companyName
                // Replaced even when the result is empty, so a failed or empty load leaves the
                // spinner with no items.
                companyBranchList = ValueMobileService.doFetchCompanyBranchList(companyName ?: "")
                if(companyBranchList.isNotEmpty()) {
                    val items:List<String?> =
                        companyBranchList.sortedBy { it.BranchName }.map { it.BranchName }
                    // get unique items
                    val unique_items = items.distinct()

                    // prepare the adapter
                    val adapter = ArrayAdapter<Any>(this@BranchTransferSendActivity, android.R.layout.simple_spinner_item, unique_items)
                    // With a non-empty adapter, the spinner selects the first item, so
                    // selectedItem becomes non-null.
                    binding.dstBranchSpinner.setAdapter(adapter)

                    // display success message
                    val context = this@BranchTransferSendActivity
                    // The toast appears only on the non-empty path; the empty path shows a dialog
                    // instead.
                    val text = StringBuilder().append("Loading complete").toString()
                    val duration = Toast.LENGTH_LONG

                    val toast = Toast.makeText(context, text, duration)
                    toast.show()

                } else {
                    // close the progress bar
                    pdLoading.close()

                    // display info message
                    showMsgDialog(this@BranchTransferSendActivity, "Loading", "No branches found")
                }
            } catch (ex: Exception) {
                // close the progress bar
                pdLoading.close()
                // The progress bar is closed before cancellation is rethrown, so cancelling the
                // coroutine does not turn into a Load Error dialog. Close runs again in finally.
                if (ex is CancellationException) throw ex

                // display error message
                showErrorDialog(this@BranchTransferSendActivity, "Load Error", ex.message)
            } finally {
                // close the progress bar
                pdLoading.close()
            }
        }
    }

    /**
     * Appends to the existing text, so callers clear the view first or the lines from earlier
     * lookups pile up. Null fields print as empty.
     */
    fun displayLookupInfo(transferItem: VPInTransitTransfer) {
        binding.sendStatusView.append("Asset: " + ( transferItem.AssetNo ?: ""))
        binding.sendStatusView.append("\nFrom : " + ( transferItem.SrcBranchName ?: ""))
        binding.sendStatusView.append("\nTo : " + ( transferItem.DstBranchName ?: ""))
    }

    fun clearLookupInfo() {
        binding.sendStatusView.setText("")
    }

    /**
     * Sends one item with no location and an empty third field to the validation call, then shows
     * the first result returned. Nothing is saved here.
     */
    fun doValidateTrackingNoSend(view: View) {
        // launch coroutine
        lifecycleScope.launch(Dispatchers.Main) {
            val pdLoading = CustomProgressBar()
            try {
                // show progress bar
                pdLoading.show(this@BranchTransferSendActivity, "Validating...")

                // clear current status info
                clearLookupInfo()

                // get all inputs
                val uplNo = binding.upliftmentNo.text.toString()
                // With no branch loaded there is no selected item, and the destination is sent as
                // an empty string.
                val dstBranch = binding.dstBranchSpinner.selectedItem?.toString() ?: ""
                val trackingNo = binding.trackingNo.text.toString()
                val srcComment = binding.srcComment.text.toString()

                // build list of items to validate
                val sendItems = listOf(
                    VPBranchTransferSend(uplNo, dstBranch, "", trackingNo, srcComment, null)
                )

                // call backend function
                val transferItems = ValuePlusService.validateAddBranchTransferSendList(sendItems)
                if(transferItems.isNotEmpty()) {
                    displayLookupInfo(transferItems[0])
                } else {
                    // Caught by the catch below, so an empty result is shown as a Validate Error
                    // dialog.
                    throw Exception("No validation returned for tracking no ${binding.trackingNo.text}")
                }

            } catch (ex: Exception) {
                // close the progress bar
                pdLoading.close()
                if (ex is CancellationException) throw ex

                // display error message
                showErrorDialog(this@BranchTransferSendActivity, "Validate Error", ex.message)
            } finally {
                // close the progress bar
                pdLoading.close()
            }
        }
    }

    /**
     * Does nothing when no branch is selected, for example when the load found no branches. Only
     * the confirm action goes on to doSendAsset.
     */
    fun doSendAssetClick(view: View) {
        if(binding.dstBranchSpinner.selectedItem != null) {
            showConfirmationDialog(
                this,
                "Send asset",
                "Send asset with tracking number ${binding.trackingNo.text}",
                { // call the function to send the asset
                    doSendAsset()
                },
                {
                    // nothing to do here
                })
        }
    }

    /**
     * Runs one of three cases: location is turned off, no location permission is granted, or the
     * location request is made. The sending flag records that the request was started, so the
     * finally below leaves the button disabled for the async callbacks to enable again.
     */
    fun doSendAsset() {
        var sending = false
        try {
            try {
                // disable the send button
                binding.sendButton.isEnabled = false

                // check if location is enabled on the phone
                if (!MyApp.instance.isLocationEnabled()) {
                    // The button is enabled again in finally, so the user can retry after turning
                    // location on.
                    showErrorDialog(this, "Location", "Location must be enabled")
                } else if (
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The user has not granted the location permission.
                    // Request the permission from the user.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        0
                    )
                } else {
                    // The location callback fires later, so the send button stays disabled until the
                    // send coroutine or the failure listener below re-enables it.
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location : Location? ->
                            // Got last known location. In some rare situations this can be null.
                            // launch coroutine
                            lifecycleScope.launch(Dispatchers.Main) {
                                // Runs once the last known location arrives. The input fields are
                                // read at that point, not when the user confirmed.
                                val pdLoading = CustomProgressBar()
                                try {
                                    // show progress bar
                                    pdLoading.show(this@BranchTransferSendActivity, "Saving...")

                                    // validate location
                                    location ?: run {
                                        // close the progress bar
                                        pdLoading.close()

                                        showErrorDialog(this@BranchTransferSendActivity, "Location Error", "Unable to get the current location")
                                        // Leaves the coroutine early; the finally still closes the
                                        // progress bar and enables the send button.
                                        return@launch
                                    }
                                    // location properly set, construct the string
                                    val latitudeLongitude = "${location.latitude}:${location.longitude}"

                                    // get all inputs
                                    val uplNo = binding.upliftmentNo.text.toString()
                                    // Falls back to an empty string when nothing is selected,
                                    // matching the validation path.
                                    val dstBranch = binding.dstBranchSpinner.selectedItem?.toString() ?: ""
                                    val trackingNo = binding.trackingNo.text.toString()
                                    val srcComment = binding.srcComment.text.toString()

                                    // build list of items to send
                                    val sendItems = listOf(
                                        VPBranchTransferSend(uplNo, dstBranch, "", trackingNo, srcComment, latitudeLongitude)
                                    )

                                    // call backend function
                                    ValuePlusService.doBranchTransferSend(sendItems)

                                    // clear current status info
                                    clearLookupInfo()

                                    // clear text box contents
                                    binding.trackingNo.text.clear()
                                    // The destination spinner is not reset, so the next send keeps
                                    // the same branch selected.
                                    binding.upliftmentNo.text.clear()
                                    binding.srcComment.text.clear()

                                    // set focus on tracking no
                                    binding.trackingNo.requestFocus()

                                    // display success message
                                    val msg = "Asset send complete"
                                    // Reached only when doBranchTransferSend returned without
                                    // throwing, so this dialog means the backend call finished.
                                    showMsgDialog(
                                        this@BranchTransferSendActivity,
                                        "Send",
                                        msg
                                    )

                                } catch (ex: Exception) {
                                    // close the progress bar
                                    pdLoading.close()
                                    // Cancellation is passed on after closing the progress bar;
                                    // the finally still enables the button.
                                    if (ex is CancellationException) throw ex

                                    // display error message
                                    showErrorDialog(
                                        this@BranchTransferSendActivity,
                                        "Send Asset Error",
                                        ex.message
                                    )
                                } finally {
                                    // close the progress bar
                                    pdLoading.close()
                                    // enable the send button
                                    binding.sendButton.isEnabled = true
                                }
                            }
                        }
                        .addOnFailureListener { ex : Exception ->
                            binding.sendButton.isEnabled = true
                            // error occurred
                            showErrorDialog(
                                this@BranchTransferSendActivity,
                                "Location Error",
                                ex.message
                            )
                        }
                    // Set only after both listeners are attached. If reading lastLocation throws,
                    // this flag stays false, and the finally enables the button with no callback
                    // pending.
                    sending = true
                }
            } catch (ex: Exception) {
                // error was encountered
                showErrorDialog(this, "Location Error", ex.message)
            } finally {
                // enable the send button, unless the send started above does that when it ends
                if (!sending) binding.sendButton.isEnabled = true
            }
        } catch (ex: Exception) {
            // error was encountered
            showErrorDialog(this, "Save Error", ex.message)
        }
    }

}
