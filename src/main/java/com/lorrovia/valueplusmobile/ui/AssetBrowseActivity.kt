/*
 * Lists assets near the device's current position, filtered by a range the user types. onCreate
 * builds the screen, takes the toolbar icon, title and subtitle from the launching intent, and
 * starts location updates, which onDestroy stops. doBrowseAssets checks location settings and
 * permissions, reads the last known location, queries ValuePlusService on the main dispatcher
 * behind a progress bar, and shows the results sorted by asset number, highest first.
 * AssetListAdapter renders each asset and, on tap, starts an activity built from mMenuItems[0],
 * passing the tapped asset number.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPAsset
import com.lorrovia.valueplusmobile.data.VPJSONAssetQuery
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAssetBrowseBinding
import com.lorrovia.valueplusmobile.databinding.RecyclerviewItemRowBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AssetBrowseActivity : AppCompatActivity() {

    lateinit var binding: ActivityAssetBrowseBinding
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created once with the activity and reattached to the recycler view on every browse.
     */
    val linearLayoutManager = LinearLayoutManager(this)
    /**
     * Assigned only inside the location success callback, so reading it before the first
     * successful browse throws.
     */
    lateinit var assetList: List<VPAsset>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssetBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.myToolbar)
        // A missing "Image" extra falls back to 0.
        getSupportActionBar()?.setIcon(intent.getIntExtra("Image", 0))
        getSupportActionBar()?.setTitle(intent.getStringExtra("Title"))
        getSupportActionBar()?.setSubtitle(intent.getStringExtra("Description"))

        // Kept in a field so onDestroy stops updates on the same client that started them.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        configLocationUpdates(this, this);
        startLocationUpdates(this, this, fusedLocationClient)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates(fusedLocationClient)
    }

    /**
     * Returns without loading when location is off or neither fine nor coarse permission is
     * granted.
     */
    fun doBrowseAssets(view: View) {
        try {
            if (!MyApp.instance.isLocationEnabled()) {
                showErrorDialog(this, "Location", "Location must be enabled")
                return
            }

            // Just check permission in case it's been revoked
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // request missing permission(s), request code 0
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    0
                )
                // Nothing in this class resumes the browse after the permission request, so it
                // must be triggered again once access is granted.
                return
            }

            // Get current location to filter on.....
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Created before the try so the catch and finally blocks can both close
                        // it.
                        var progressBar = CustomProgressBar()
                        try {
                            progressBar.show(this@AssetBrowseActivity, "Loading data")
                            var queryinfo = VPJSONAssetQuery()
                            // Empty text becomes 0 and "250" becomes 250; non-numeric text such as
                            // "2a" throws NumberFormatException, which the catch below reports as
                            // a load error.
                            queryinfo.RangeM = if (binding.range.text.toString() == "") 0 else binding.range.text.toString().toInt()
                            // The last location can be null when none is cached, and it is passed
                            // on unchanged.
                            queryinfo.AssetGcsLoc = createLocationString(location)
                            // A null result becomes an empty list, so the view is shown with no
                            // rows.
                            assetList = ValuePlusService.getAssetList(queryinfo)  ?: emptyList()

                            val recyclerView = binding.assetListRecyclerView
                            recyclerView.visibility = View.VISIBLE
                            recyclerView.layoutManager = linearLayoutManager
                            // The adapter gets a sorted copy; assetList itself keeps the service's
                            // order.
                            recyclerView.adapter = AssetListAdapter(
                                this@AssetBrowseActivity,
                                assetList.sortedByDescending { it.AssetNo })

                        } catch (ex: Exception) {
                            progressBar.close()
                            // Cancellation is rethrown so the coroutine stops as cancelled instead
                            // of showing an error dialog; finally still runs its close.
                            if (ex is CancellationException) throw ex
                            showErrorDialog(this@AssetBrowseActivity, "Load Error",ex.message)
                        } finally {
                            progressBar.close()
                        }
                    }
                }
                .addOnFailureListener { e ->
                    showErrorDialog(this, "Location Error", e.message)
                }
        } catch (ex: Exception) {
            // Catches only failures thrown while checking state or registering the listeners;
            // exceptions inside the callbacks are handled within them.
            showErrorDialog(this, "Load Error", ex.message)
        }

    }

    class AssetListAdapter(
        private val context: AppCompatActivity,
        private val assetItemList: List<VPAsset>
    ) :
        RecyclerView.Adapter<AssetListAdapter.ViewHolder>() {

        /**
         * Overwritten on every onCreateViewHolder call; each ViewHolder keeps its own row views,
         * so rows do not depend on this field.
         */
        private lateinit var recyclerviewAssetListRowBinding: RecyclerviewItemRowBinding

        /**
         * Holds the row views once so binding does not look them up again.
         */
        class ViewHolder(view: RecyclerviewItemRowBinding) :
            RecyclerView.ViewHolder(view.getRoot()) {
            var itemName = view.itemName
            val itemDescription = view.itemDescription
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetListAdapter.ViewHolder {
            recyclerviewAssetListRowBinding =
                RecyclerviewItemRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return ViewHolder(recyclerviewAssetListRowBinding)
        }

        override fun getItemCount(): Int {
            return assetItemList.size
        }

        override fun onBindViewHolder(holder: AssetListAdapter.ViewHolder, position: Int) {

            try {
                val assetItem = assetItemList.get(position)
                // Description "Pump", status "Active" and a null AddedDate give "Pump Active added
                // ".
                holder.itemName.text = assetItem.AssetNo
                holder.itemDescription.text =
                    assetItem.Description +
                            ' ' +
                            assetItem.AssetStatus +
                            " added " +
                            (assetItem.AddedDate ?: "")

                // A new listener replaces the old one each time a recycled row is bound.
                holder.itemView.setOnClickListener {
                    var menuItem = mMenuItems[0]
                    var intent = Intent(context, menuItem.javaClass)
                    intent.putExtra(
                        "Title",
                        MyApp.instance.companyName
                                + " " + MyApp.instance.branchName
                                + " (" + MyApp.instance.userName + ")"
                    )
                    intent.putExtra("Description", menuItem.Description)
                    intent.putExtra("Image", menuItem.Image)
                    intent.putExtra("Arg", menuItem.Arg)
                    // Looks up the asset by the position captured when this row was bound.
                    intent.putExtra("AssetNo", assetItemList.get(position).AssetNo)
                    context.startActivity(intent)
                }
            } catch (ex: Exception) {
                // A failure while binding one row shows a dialog instead of crashing the list.
                showErrorDialog(context, "Bind error", ex.message)
            }
        }
    }
}
