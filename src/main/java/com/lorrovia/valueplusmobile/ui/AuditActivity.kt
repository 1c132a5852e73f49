/*
 * Drives an asset audit screen where the user picks an audit card and a condition code, enters a
 * location and a tracking number, and saves one count to ValuePlusService tagged with the device's
 * last known location. Menu actions load both spinners from the service, open the add-location and
 * image screens, switch auto save and show last-scanned details. Leaving the tracking number field
 * either saves the audit, when auto save is on, or fills the description, alt asset and serial
 * fields from the asset record. Each service call runs in a lifecycleScope coroutine on the main
 * dispatcher behind a CustomProgressBar, and any failure other than cancellation is shown in a
 * dialog. Location updates start in onCreate and stop in onDestroy.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.hideKeyboard
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPJSONAssetCount
import com.lorrovia.valueplusmobile.data.VPJSONAssetQuery
import com.lorrovia.valueplusmobile.data.VPJSONAuditCardQuery
import com.lorrovia.valueplusmobile.data.VPJSONAuditLocationQuery
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAuditBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AuditActivity : AppCompatActivity() {

    /**
     * Created in onCreate for starting and stopping location updates, and assigned again in
     * doSaveAudit before the last location is read.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays false until onCreateOptionsMenu reads the saved preference, so a focus change before
     * the menu is built always loads asset details instead of saving.
     */
    private var autoLoad: Boolean = false
    /**
     * Preference key under which the auto save choice persists across launches.
     */
    val AUTOSAVE: String = "AuditActivity.autoLoad"
    lateinit var binding: ActivityAuditBinding
    lateinit var menuLoadDataMenuItem: MenuItem
    lateinit var menuAddLocationMenuItem: MenuItem
    lateinit var menuImagesMenuItem: MenuItem

    /**
     * Ordinals of these entries serve as menu item ids (0 to 4) both when items are added and when
     * a selection is matched, so the two sides stay in step if the order changes.
     */
    private enum class MenuOptionList {
        loadDataOption,
        addLocationOption,
        images,
        autoLoad,
        lastScanned
    }

    /**
     * Icon resource from the "Image" extra, or 0 when the extra is missing; it is forwarded to the
     * child screens so they show the same icon.
     */
    private var myIconInt = 0
    // The error tone of failed saves, made at the first one and released in onDestroy.
    private var beepout: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Toolbar modifications
        setSupportActionBar(binding.myToolbar)
        myIconInt = intent.getIntExtra("Image", 0)
        supportActionBar?.setIcon(myIconInt)
        supportActionBar?.title = intent.getStringExtra("Title")
        supportActionBar?.subtitle = intent.getStringExtra("Description")

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Updates are configured before they are started; both helpers take this activity twice,
        // as context and as activity.
        configLocationUpdates(this, this)
        startLocationUpdates(this, this, fusedLocationClient)

        binding.auditCardSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View?, p2: Int, p3: Long) {
                p0.selectedItem
            }

            override fun onNothingSelected(p0: AdapterView<*>) {

            }
        }

        // TYPE_NULL keeps the soft keyboard from opening for this field while key events still
        // enter text; the focus listener below also hides the keyboard on focus.
        binding.trackingNo.inputType = EditorInfo.TYPE_NULL
        //Hide the keyboard on focus; on leaving the field either save the audit or show the asset details
        binding.trackingNo.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) {
                if (autoLoad) {
                    doSaveAudit(view)
                } else {
                    doShowAssetDetails()
                }
            } else {
                hideKeyboard(this)
            }
        }
    }

    /**
     * Tone generator is released only if a failed save created it.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient)
        beepout?.release()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Clearing drops every item inflated from menu_main, so only the five items added below
        // appear; all share order 100, so they show in the order they are added.
        menu.clear()

        menuLoadDataMenuItem = menu.add(Menu.NONE, MenuOptionList.loadDataOption.ordinal, 100, R.string.action_load)
        menuLoadDataMenuItem.isCheckable = false

        menuAddLocationMenuItem = menu.add(Menu.NONE, MenuOptionList.addLocationOption.ordinal, 100, R.string.action_addlocation)
        menuAddLocationMenuItem.isCheckable = false

        //Asset images here to.
        menuImagesMenuItem = menu.add(Menu.NONE, MenuOptionList.images.ordinal, 100, "Asset Images")
        menuImagesMenuItem.isCheckable = false

        // Without a saved value the current autoLoad is kept rather than reset.
        if (MyApp.instance.sharedPref.contains(AUTOSAVE)) {
            autoLoad = MyApp.instance.sharedPref.getBoolean(AUTOSAVE, false)
        }

        menuImagesMenuItem = menu.add(Menu.NONE, MenuOptionList.autoLoad.ordinal, 100, "Auto Save")
        menuImagesMenuItem.isCheckable = true
        // Check mark mirrors the loaded setting so the menu and the save behaviour agree.
        menuImagesMenuItem.isChecked = autoLoad

        menuImagesMenuItem = menu.add(Menu.NONE, MenuOptionList.lastScanned.ordinal, 100, "Last Scanned")
        menuImagesMenuItem.isCheckable = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            MenuOptionList.loadDataOption.ordinal -> {
                //Audit card list, then inspect code list: requests running at the same time share
                //the connection's lastConnectionError, so one could fail on the other's state.
                lifecycleScope.launch(Dispatchers.Main) {
                    // join also returns when the first load failed, because that coroutine catches
                    // its own errors, so the inspect code list is still requested.
                    doLoadAuditCardList().join()
                    doLoadInspectCodeList()
                }
            }
            MenuOptionList.addLocationOption.ordinal -> {
                doAddLocation()
            }
            MenuOptionList.images.ordinal -> {
                doManageImages()
            }
            MenuOptionList.autoLoad.ordinal -> {
                // Checkable options menu items do not toggle themselves, so the state is flipped
                // here and saved with apply, which writes in the background.
                item.isChecked = !item.isChecked
                autoLoad = item.isChecked

                //Save the settings
                val editor = MyApp.instance.sharedPref.edit()
                editor.putBoolean(AUTOSAVE, autoLoad)
                editor.apply()

                return true
            }
            MenuOptionList.lastScanned.ordinal -> {
                doShowLastScanned()
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
            }
        }
        // Every matched option reports the selection as handled.
        return true
    }

    fun doAddLocation() {
        // Selected audit card is required because it is passed to the new screen as "Arg".
        if(binding.auditCardSpinner.selectedItem==null) {
            showMsgDialog(this,"Add New Location", "Select an audit card first")
            return
        }
        val intent = Intent(this, AddNewLocationActivity::class.java)
        // Title is built as company, branch and user name in parentheses, for example "Acme North
        // (sam)".
        intent.putExtra("Title",MyApp.instance.companyName + " " + MyApp.instance.branchName + " (" + MyApp.instance.userName + ")")
        intent.putExtra("Description", "Add New Location")
        intent.putExtra("Image", myIconInt)
        intent.putExtra("Arg", binding.auditCardSpinner.selectedItem.toString())
        startActivity(intent)
    }

    fun doManageImages() {
        // Tracking number goes to the image screen as "Arg2"; "Arg1" is sent empty.
        if(binding.trackingNo.text.isNullOrBlank()) {
            showMsgDialog(this,"Manage Images", "Enter a tracking number first")
            return
        }
        val intent = Intent(this, AssetImagesActivity::class.java)
        intent.putExtra("Title",MyApp.instance.companyName + " " + MyApp.instance.branchName + " (" + MyApp.instance.userName + ")")
        intent.putExtra("Description", "Manage Images")
        intent.putExtra("Image", myIconInt)
        intent.putExtra("Arg1", "")
        intent.putExtra("Arg2", binding.trackingNo.text.toString())
        startActivity(intent)
    }

    fun doShowLastScanned()
    {
        lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()
            try {
                cpb.show(this@AuditActivity, "Loading...")

                // With no card selected the query carries null for the card as well as for its
                // first field.
                val lastScannedList = ValuePlusService.getAuditCardLastScannedForUserDisplayList(VPJSONAuditCardQuery(null, binding.auditCardSpinner.selectedItem?.toString()))
                var asString = ""

                // A null list shows no dialog at all, while an empty list shows "Nothing to show";
                // two items Make=X and Model=Y give "Make:X\nModel:Y\n".
                if (lastScannedList != null) {
                    for (item in lastScannedList) {
                        asString = asString + item.DisplayLabel + ":" + item.DisplayValue + "\n"
                    }
                    if(asString == "")
                        showMsgDialog(this@AuditActivity,"Last Scan Details","Nothing to show")
                    else
                        showMsgDialog(this@AuditActivity,"Last Scan Details",asString)
                }
            } catch (e: Exception) {
                cpb.close()
                // CancellationException is rethrown so coroutine cancellation propagates; finally
                // still closes the progress bar, which is closed twice on the error path.
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity,"Load Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }

    fun doShowAssetDetails()
    {
        lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()
            try {
                cpb.show(this@AuditActivity, "Validating...")

                // Editable fields are cleared first so values from a previous asset do not stay
                // when no asset is found or the call fails.
                binding.newDesc.text.clear()
                binding.newAltAsset.text.clear()
                binding.newProdSerial.text.clear()
                binding.auditComment.text.clear()

                // Blank text is sent as null; the asset is looked up by the second argument with
                // false as the third.
                val asset = ValuePlusService.getAsset(null, if(binding.trackingNo.text.toString()=="") null else binding.trackingNo.text.toString(), false)
                if(asset!=null)
                {
                    //Then we have details
                    binding.newDesc.setText(asset.Description)
                    binding.newAltAsset.setText(asset.AltAssetNo)
                    binding.newProdSerial.setText(asset.ProdSerialNo)
                }
            } catch (e: Exception) {
                cpb.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity,"Validate Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }

    /**
     * Returns the Job so the menu handler can wait for this load before starting the next one.
     */
    fun doLoadAuditCardList(): Job {

        return lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()
            try {
                cpb.show(this@AuditActivity, "Loading data")

                val auditCardList = ValuePlusService.JSONGetAuditCardListForUser(VPJSONAuditCardQuery("", ""))

                // Sorting by AuditNo and then by AuditCard (sortedBy is stable) orders by card
                // with ties kept in AuditNo order; distinct keeps one entry per card, so
                // (2,B),(1,A),(3,A) become A,B. A null list gives an empty spinner.
                binding.auditCardSpinner.adapter = ArrayAdapter(
                    this@AuditActivity,
                    android.R.layout.simple_spinner_item,
                    (auditCardList ?: emptyList()).sortedBy { it.AuditNo }.sortedBy { it.AuditCard }.map { it.AuditCard }.distinct()
                )

                //Default the quantity to one
                binding.assetQuantity.text.clear()
                // Quantity is reset to 1 whenever the card list loads, whether or not it was
                // already set.
                binding.assetQuantity.text.append("1")

            } catch (e: Exception) {
                cpb.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity,"Load Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }

    fun doLoadInspectCodeList() {
        lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()

            try {
                cpb.show(this@AuditActivity, "Loading data")
                val inspectCodes = ValuePlusService.JSONGetInspectCodeList()

                // Codes are sorted and made unique, so duplicates from the service appear once; a
                // null result leaves the spinner empty.
                binding.assetConditionSpinner.adapter = ArrayAdapter(
                    this@AuditActivity,
                    android.R.layout.simple_spinner_item,
                    (inspectCodes ?: emptyList()).sortedBy { it.InspectCode }.map { it.InspectCode }.distinct()
                )
            } catch (e: Exception) {
                cpb.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity,"Load Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }

    fun doValidateLocation(view: View)
    {
        // Without a selected card the check does nothing and shows no message.
        if(binding.auditCardSpinner.selectedItem==null)
            return

        lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()
            try {
                // Card is read inside the coroutine, at the moment the request is built.
                val auditCard = binding.auditCardSpinner.selectedItem.toString()
                cpb.show(this@AuditActivity, "Validating data")
                val location = ValuePlusService.JSONGetLocationForAuditCard(
                    VPJSONAuditLocationQuery(
                        AuditCard = auditCard,
                        CountLocation = binding.auditLocationEdit.text.toString()
                    )
                )
                // Whatever text the service returns for the card and location is shown as is.
                showMsgDialog(this@AuditActivity, "Location", location)

            } catch (e: Exception) {
                cpb.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity, "Validate Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }

    fun doValidateTrackingNo(view: View)
    {
        // Empty tracking number returns without a request or a message.
        if(binding.trackingNo.text.toString() == "")
            return

        lifecycleScope.launch(Dispatchers.Main) {
            val cpb = CustomProgressBar()
            try {
                cpb.show(this@AuditActivity, "Validating data")
                val assetDetails = ValuePlusService.JSONGetAssetForAudit(
                    VPJSONAssetQuery(
                        null,
                        binding.trackingNo.text.toString()
                    )
                )
                // An empty result is turned into an exception so it reaches the same error dialog
                // as a failed call.
                if(assetDetails.count()==0)
                    throw Exception("The tracking number is invalid")

                var asString = ""

                for(item in assetDetails)
                {
                    // Each detail becomes one "label:value" line, as in the last-scanned view.
                    asString = asString + item.DisplayLabel + ":" + item.DisplayValue + "\n"
                }
                showMsgDialog(this@AuditActivity, "Asset Details", asString)

            } catch (e: Exception) {
                cpb.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AuditActivity, "Validate Error", e.message)
            } finally {
                cpb.close()
            }
        }
    }



    /**
     * Checks run in order and the first failure shows its dialog and stops, so at most one message
     * appears per attempt.
     */
    fun doSaveAudit(view: View){

        //Make sure we have everything
        if(binding.auditCardSpinner.selectedItem==null)
        {
            showErrorDialog(this@AuditActivity, "Audit Card", "Audit card must be selected")
            return
        }
        if(binding.assetConditionSpinner.selectedItem==null)
        {
            showErrorDialog(this@AuditActivity, "Asset Condition", "Asset condition must be selected")
            return
        }
        if(binding.auditLocationEdit.text.isNullOrBlank())
        {
            showErrorDialog(this@AuditActivity, "Location", "Location must be entered")
            return
        }
        if(binding.trackingNo.text.isNullOrBlank())
        {
            showErrorDialog(this@AuditActivity, "Tracking Number", "Tracking number must be entered")
            return
        }
        // Device location services must be on before permissions are checked or a location is
        // read.
        if(!MyApp.instance.isLocationEnabled())
        {
            showErrorDialog(this@AuditActivity, "Location", "Location must be enabled")
            return
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        try {
            // Saving needs either fine or coarse permission; when neither is granted both are
            // requested with request code 0 and this call saves nothing, so the save happens on a
            // later call once one is granted.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PermissionChecker.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), 0
                )
            } else {
                // lastLocation can succeed with null when the device has no recent fix; that null
                // is passed to createLocationString unchanged.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            val cpb = CustomProgressBar()
                            try {
                                cpb.show(this@AuditActivity,"Saving data")
                                val auditCount = VPJSONAssetCount(TrackingNo = binding.trackingNo.text.toString(), CountLocation = binding.auditLocationEdit.text.toString(), TranComment = binding.auditComment.text.toString(), NewDesc = binding.newDesc.text.toString(), CountQty = binding.assetQuantity.text.toString().toDouble(), InspectCode = binding.assetConditionSpinner.selectedItem.toString(), NewAltAssetNo = binding.newAltAsset.text.toString(), NewProdSerial = binding.newProdSerial.text.toString(), TranGcsLoc = createLocationString(location))

                                // The single count is sent as a one-element list under the
                                // selected audit card.
                                val rsp = ValuePlusService.JSONDoAddAssetAuditCountList(binding.auditCardSpinner.selectedItem.toString(), listOf(auditCount))

                                // Running total for the card comes from the service response, not
                                // from a local count.
                                binding.cardCountViewText.text = rsp.TotalAssetCountForCard.toString()

                                //Clear the controls
                                binding.trackingNo.text.clear()
                                binding.auditComment.text.clear()
                                binding.newDesc.text.clear()
                                binding.assetQuantity.text.clear()
                                binding.assetQuantity.text.append("1")
                                binding.newAltAsset.text.clear()
                                binding.newProdSerial.text.clear()
                                // Focus returns to the tracking field for the next entry; gaining
                                // focus also hides the keyboard through the focus listener.
                                binding.trackingNo.requestFocus()
                                val toast = Toast.makeText(
                                    this@AuditActivity,
                                    "Audit successfully saved.",
                                    Toast.LENGTH_LONG
                                )
                                toast.show()
                            } catch (e: Exception) {
                                // Here cancellation is rethrown before close; finally still closes
                                // the progress bar.
                                if (e is CancellationException) throw e
                                cpb.close()
                                // Tone is created at the first failed save and reused afterwards,
                                // on the alarm stream at full volume for 400 ms.
                                if (beepout == null) beepout = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                                beepout!!.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
                                showErrorDialog(this@AuditActivity,"Save Error", e.message)
                            } finally {
                                cpb.close()
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        showErrorDialog(this, "Location Error", e.message)
                    }
            }
        } catch (e: Exception) {
            // Catches only synchronous errors from the permission checks and listener
            // registration; failures inside the save coroutine are handled there.
            showErrorDialog(this,"Save Error",e.message)
        }
    }

}
