/*
 * Lets a user look up an asset by asset number or tracking number, edit its fields, add a new one,
 * delete it, save it with the device's last known location, or open image management for it.
 * onCreate fills four lookup spinners from ValuePlusService in a coroutine behind a progress bar
 * and starts location updates, which onDestroy stops. doFetch stores the result in assetSet, fills
 * the form and rebuilds the family fields in familyvalues, matching stored values to fields by
 * view id. The sets of visible buttons act as modes: browsing (fetch, add), editing a fetched
 * asset (all but add) and adding (save, cancel, images).
 */
package com.lorrovia.valueplusmobile.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.R
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPJSONAssetSet
import com.lorrovia.valueplusmobile.data.VPJSONFamilyD
import com.lorrovia.valueplusmobile.data.VPJSONFamilyH
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAssetMaintenanceBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The do* handlers are public and take a View they never read, the signature Android needs for
 * click handlers named in a layout.
 */
class AssetMaintenanceActivity : AppCompatActivity() {
    /**
     * Set true when doFetch's coroutine starts and false in its finally block; the family spinner
     * listener skips loadSelectedItem while it is true.
     */
    private var mLoading = false
    /**
     * Icon resource from the "Image" extra, 0 when absent; used for the toolbar icon and passed on
     * to AssetImagesActivity.
     */
    private var myIconInt: Int = 0
    lateinit var binding: ActivityAssetMaintenanceBinding
    /**
     * Family detail lines from the latest loadFamilyFields call; each call replaces the list
     * instead of adding to it.
     */
    var familyDlist = listOf<VPJSONFamilyD>()
    /**
     * Current asset and its family values; starts as an empty VPAsset, is replaced by doFetch, has
     * its Asset reset by doAdd, and its Asset is what doDelete sends.
     */
    var assetSet = VPJSONAssetSet(VPAsset())
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssetMaintenanceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.myToolbar)
        myIconInt = intent.getIntExtra("Image", 0)
        val intentExtras: Bundle? = intent.extras
        // The activity must be started with extras: the !! throws if intent.extras is null.
        if (intentExtras!!.containsKey("AssetNo")) {
            val assetnoStr = intent.getStringExtra("AssetNo")
            // Appends to the field's current text, which is still empty here, so the field ends up
            // holding just the passed number.
            binding.assetNo.text!!.append(assetnoStr)
        }
        supportActionBar?.setIcon(myIconInt)
        supportActionBar?.setTitle(intent.getStringExtra("Title"))
        supportActionBar?.setSubtitle(intent.getStringExtra("Description"))
        // Initialize Location-related components
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Location requests are configured before updates start, so the fused client has a setup
        // to run with.
        configLocationUpdates(this, this)
        startLocationUpdates(this, this, fusedLocationClient)
        // Status and location cannot be typed into; only displayAsset sets them.
        binding.status.isEnabled = false
        binding.location.isEnabled = false

        // Browsing mode: only fetch and add are shown until an asset is fetched or an add begins.
        binding.fetchbutton.visibility = View.VISIBLE
        binding.addbutton.visibility = View.VISIBLE

        binding.deletebutton.visibility = View.GONE
        binding.saveButton.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.imagesButton.visibility = View.GONE
        // Set up Family spinner
        binding.familySpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Handle selection here
                if (parent!!.selectedItem !== null) {
                    if (!mLoading) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            loadSelectedItem(this@AssetMaintenanceActivity, parent)
                        }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // The CancellationException is rethrown so that cancelling the coroutine, for example when
        // the activity is destroyed, ends it without an error dialog; the progress bar is closed
        // in catch before the dialog and again in finally.
        lifecycleScope.launch(Dispatchers.Main) {
            val myProgress: CustomProgressBar = CustomProgressBar()
            try {
                myProgress.show(this@AssetMaintenanceActivity, "Loading data")
                doLoadLookupData()
            } catch (e: Exception) {
                myProgress.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AssetMaintenanceActivity, "Load Error", e.message)
            } finally {
                myProgress.close()
            }
        }
    }

    suspend fun loadFamilyFields(family: String) {
        clearFamilyFields()
        val h = VPJSONFamilyH()
        h.Family = family
        familyDlist = listOf<VPJSONFamilyD>()
        familyDlist = ValuePlusService.JSONGetFamilyDList(h)
        for (a in familyDlist){
            if (a.AnalysisDispYn == "Y") {
                val textInputLayout = addTextInputLayout(a.AnalysisDispName ?: "")
                // doFetch finds the field for a stored value by this id; lines with a null
                // FamilyLineNo all get id 0.
                textInputLayout.id = a.FamilyLineNo ?: 0
                binding.familyvalues.addView(textInputLayout)
            }
        }
    }

    /**
     * Always removes the child at index 0 until none remain, so the shifting indices after each
     * removal cause no skips.
     */
    private fun clearFamilyFields() {
        while(binding.familyvalues.childCount > 0) {
            val myview = binding.familyvalues.getChildAt(0)
            binding.familyvalues.removeView(myview)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the updates started in onCreate.
        stopLocationUpdates(fusedLocationClient)
    }
    private enum class MenuOptionList { loadDataOption, addAssetOption, images }
    lateinit var menuLoadDataMenuItem: MenuItem
    lateinit var menuAddAssetMenuItem: MenuItem

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Inflates the menu and then empties it, so the toolbar shows no menu items; returning
        // true still lets the empty menu be displayed.
        menu.clear()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Each list is sorted by its key, reduced to the key strings, then deduplicated, which keeps
     * the sorted order: keys "B", "A", "B" give entries "A", "B". These calls run one after
     * another, so one failure stops the rest and reaches the error dialog in onCreate.
     */
    suspend fun doLoadLookupData() {
        // Load inspection code list
        val inspectCodes = ValuePlusService.JSONGetInspectCodeList()
        binding.inspectCodeSpinner.adapter = ArrayAdapter(
            this@AssetMaintenanceActivity,
            android.R.layout.simple_spinner_item,
            inspectCodes.sortedBy { it.InspectCode }.map { it.InspectCode }.distinct()
        )
        // Load CostCentre list
        val costCentres = ValuePlusService.JSONGetCostCentreList()
        binding.costCentreSpinner.adapter = ArrayAdapter(
            this@AssetMaintenanceActivity,
            android.R.layout.simple_spinner_item,
            costCentres.sortedBy { it.CostCentre }.map { it.CostCentre }.distinct()
        )
        // Load Category list
        val categories = ValuePlusService.JSONGetCategoryList()
        binding.categorySpinner.adapter = ArrayAdapter(
            this@AssetMaintenanceActivity,
            android.R.layout.simple_spinner_item,
            categories.sortedBy { it.Category }.map { it.Category }.distinct()
        )
        val families = ValuePlusService.JSONGetFamilyHList()
        binding.familySpinner.adapter = ArrayAdapter(
            this@AssetMaintenanceActivity,
            android.R.layout.simple_spinner_item,
            families.sortedBy { it.Family }.map { it.Family }.distinct()
        )
    }
    /**
     * Linear search comparing each item's toString with toFind; returns 0 when nothing matches or
     * the spinner is empty, so an unknown value selects the first entry instead of failing.
     */
    private fun getIndex(spinner: Spinner, toFind: String): Int {
        for (i in 0 until spinner.count) {
            val itemAtPosition = spinner.getItemAtPosition(i)
            if(itemAtPosition.toString() == toFind) return i
        }
        return 0
    }
    /**
     * Fills the form from assetSet.Asset. Null values pass through string templates and toString
     * as the text "null": a null Quantity shows "null", and a null InspectCode finds no match in
     * getIndex, so the first code is selected.
     */
    fun displayAsset(asset: VPAsset){
        binding.assetNo.setText(assetSet.Asset.AssetNo)
        binding.description.setText(assetSet.Asset.Description)
        binding.trackingNo.setText(assetSet.Asset.TrackingNo)
        binding.quantity.setText("${assetSet.Asset.Quantity}")
        binding.status.setText("${assetSet.Asset.AssetStatus}")
        binding.location.setText("${assetSet.Asset.Location}")
        binding.inspectCodeSpinner.setSelection(getIndex(binding.inspectCodeSpinner, assetSet.Asset.InspectCode.toString()))
        binding.costCentreSpinner.setSelection(getIndex(binding.costCentreSpinner, assetSet.Asset.CostCentre.toString()))
        binding.categorySpinner.setSelection(getIndex(binding.categorySpinner, assetSet.Asset.Category.toString()))
        binding.familySpinner.setSelection(getIndex(binding.familySpinner, assetSet.Asset.Family.toString()))

    }
    fun doFetch(view: View) {
        // At least one of asset number or tracking number must be filled in before the service is
        // asked.
        if ((binding.assetNo.text.isNullOrBlank() == true) && (binding.trackingNo.text.isNullOrBlank() == true)) {
            showMsgDialog(this, "Missing parameters", "An asset number or a tracking number must be provided")
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            val myProgress: CustomProgressBar = CustomProgressBar()
            try {
                mLoading = true
                myProgress.show(this@AssetMaintenanceActivity, "Loading data")
                var theAsset = VPAsset()
                // A blank field is sent as null, so the lookup uses only the identifier the user
                // typed.
                theAsset.AssetNo = "${binding.assetNo.text}".ifBlank { null }
                theAsset.TrackingNo = "${binding.trackingNo.text}".ifBlank { null }
                // A null result becomes an exception, shown in the catch block as "The asset was
                // not found".
                assetSet = ValuePlusService.getAssetSet(theAsset) ?: throw Exception("The asset was not found")

                displayAsset(assetSet.Asset)
                // Runs after displayAsset and must come before the value loop below, which can
                // only fill fields that already exist. A null Family is sent as the text "null".
                loadFamilyFields("${assetSet.Asset.Family}")
                // Each stored value scans every child for a TextInputLayout whose id equals its
                // FamilyLineNo. Example: a value with FamilyLineNo 3 fills the field with id 3;
                // values with a null line number or no matching field are skipped.
                for(a in assetSet.AssetFamilyValueList ?: emptyList()){
                    for (child in binding.familyvalues.children) {
                        if (child is TextInputLayout) {
                            if ((a.FamilyLineNo != null) && (child.id == a.FamilyLineNo)) {
                                if (child.editText != null) {
                                    child.editText!!.setText(a.FieldValue ?: "")
                                }
                            }
                        }
                    }
                }
                binding.assetNo.requestFocus()
                // Editing mode for the fetched asset: add is hidden, the other actions are shown.
                binding.fetchbutton.visibility = View.VISIBLE
                binding.addbutton.visibility = View.GONE

                binding.deletebutton.visibility = View.VISIBLE
                binding.saveButton.visibility = View.VISIBLE
                binding.cancelButton.visibility = View.VISIBLE
                binding.imagesButton.visibility = View.VISIBLE

            } catch (e: Exception) {
                myProgress.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AssetMaintenanceActivity, "Load Error", e.message)
            } finally {
                // Reset in finally so the family spinner listener works again even after a failed
                // fetch.
                mLoading = false
                myProgress.close()
            }
        }
    }
    /**
     * Builds a full-width TextInputLayout styled by R.attr.familyFieldStyle with the hint text and
     * a full-width TextInputEditText inside; the caller must add it to a parent. loadFamilyFields
     * uses the default isPassword of false.
     */
    private fun addTextInputLayout(hintText: String, isPassword: Boolean = false): TextInputLayout {
        // Create layout params
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Create TextInputLayout
        val textInputLayout = TextInputLayout(
            this,
            null,
            R.attr.familyFieldStyle
        ).apply {
            hint = hintText
            this.layoutParams = layoutParams
        }
        // Create EditText
        val editTextParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val editText = TextInputEditText(this).apply {
            if (isPassword) {
                inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            this.layoutParams = editTextParams
        }
        // Add EditText to TextInputLayout
        textInputLayout.addView(editText)
        return textInputLayout
    }
    fun doAdd(view: View) {
        // Starts a new record by replacing the asset and emptying its family values list; the
        // fields already on screen are not cleared here.
        assetSet.Asset = VPAsset()
        if (assetSet.AssetFamilyValueList != null) assetSet.AssetFamilyValueList!!.clear()
        // Adding mode: only save, cancel and images are shown.
        binding.fetchbutton.visibility = View.GONE
        binding.addbutton.visibility = View.GONE

        binding.deletebutton.visibility = View.GONE
        binding.saveButton.visibility = View.VISIBLE
        binding.cancelButton.visibility = View.VISIBLE
        binding.imagesButton.visibility = View.VISIBLE
    }
    fun doSave(view: View) {
        // Saving needs location services on and either fine or coarse location permission.
        if (!MyApp.instance.isLocationEnabled()) {
            showErrorDialog(this, "Location", "Location must be enabled")
            return
        }
        // If neither permission is granted, both are requested and the method returns, so the user
        // must press Save again once access is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                0
            )
            return
        }

        // The last known location may be null; it is passed to saveAsset as is, together with a
        // new progress bar.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                val myProgress: CustomProgressBar = CustomProgressBar()
                lifecycleScope.launch(Dispatchers.Main) {
                    saveAsset(this@AssetMaintenanceActivity, location, myProgress)
                }
            }
            .addOnFailureListener { exception ->
                showErrorDialog(this, "Location Error", exception.message)
            }
    }
    fun doDelete(view: View) {
        lifecycleScope.launch(Dispatchers.Main) {
            val myProgress: CustomProgressBar = CustomProgressBar()
            try {
                // The !! turns a null service result into a NullPointerException, which the catch
                // shows as an error dialog and leaves the form and buttons unchanged.
                ValuePlusService.DoDeleteAsset(assetSet.Asset)!!
                // Only after the delete succeeds are the form cleared and browsing mode restored.
                clearForm(binding.myScrollview)
                binding.fetchbutton.visibility = View.VISIBLE
                binding.addbutton.visibility = View.VISIBLE

                binding.deletebutton.visibility = View.GONE
                binding.saveButton.visibility = View.GONE
                binding.cancelButton.visibility = View.GONE
                binding.imagesButton.visibility = View.GONE
            } catch (e: Exception) {
                myProgress.close()
                if (e is CancellationException) throw e
                showErrorDialog(this@AssetMaintenanceActivity, "Load Error", e.message)
            } finally {
                myProgress.close()
            }
        }
    }
    /**
     * Walks the view tree depth first, emptying every EditText and the edit text of every
     * TextInputLayout. The TextInputEditText inside a TextInputLayout is cleared both through its
     * parent and on its own, with the same result. Family fields are emptied but not removed, and
     * spinner selections are left as they are.
     */
    private fun clearForm(vg: ViewGroup) {
        for (i in 0 until vg.childCount) {
            val v = vg.getChildAt(i)
            if (v is EditText) {
                v.setText("")
            }
            if (v is TextInputLayout) {
                v.editText?.text?.clear()
            }

            if (v is ViewGroup) {
                // Recursively process child views
                if (v.childCount > 0) {
                    clearForm(v)
                }
            }
        }
        // Runs at every level of recursion, so focus is requested once for each ViewGroup visited.
        binding.assetNo.requestFocus()
    }

    fun doCancel(view: View) {
        // Leaves the current entry without calling the service: clears the form and returns to
        // browsing mode, as a successful delete does.
        clearForm(binding.myScrollview)
        binding.fetchbutton.visibility = View.VISIBLE
        binding.addbutton.visibility = View.VISIBLE

        binding.deletebutton.visibility = View.GONE
        binding.saveButton.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.imagesButton.visibility = View.GONE
    }
    fun doManageImages(view: View) {

        // The images screen needs at least one of the two identifiers.
        if ((binding.trackingNo.text.isNullOrBlank() == true) && (binding.assetNo.text.isNullOrBlank() == true ))
        {
            showMsgDialog(this, "Manage Images", "Enter an asset number or/and a tracking number first")
            return
        }
        val intent = Intent(this, AssetImagesActivity::class.java)
        // Builds the title from company, branch and user name, e.g. "Acme North (jo)".
        intent.putExtra("Title", "${MyApp.instance.companyName} ${MyApp.instance.branchName} (${MyApp.instance.userName})")
        intent.putExtra("Description", "Manage Images")
        intent.putExtra("Image", myIconInt)
        // Both fields are passed as text, so a blank one arrives as an empty string, not null.
        intent.putExtra("Arg1", "${binding.assetNo.text}")
        intent.putExtra("Arg2", "${binding.trackingNo.text}")

        startActivity(intent)
    }
}
