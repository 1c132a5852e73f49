/*
 * Screen for checking and adding a location under an audit card. onCreate fills the toolbar and
 * card field from intent extras and hands the fused location client to startLocationUpdates;
 * onDestroy passes the same client to stopLocationUpdates. doValidateLocation sends the card and
 * entered location number to ValuePlusService and shows the reply. doSaveNewLocation checks the
 * form, location settings and permission, then reads the last known location and posts one new
 * location for the card. Both service calls run in lifecycleScope on the main dispatcher behind a
 * progress bar.
 */
package com.lorrovia.valueplusmobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.configLocationUpdates
import com.lorrovia.valuemobile.data.createLocationString
import com.lorrovia.valuemobile.data.showErrorDialog
import com.lorrovia.valuemobile.data.showMsgDialog
import com.lorrovia.valuemobile.data.startLocationUpdates
import com.lorrovia.valuemobile.data.stopLocationUpdates
import com.lorrovia.valuemobile.ui.CustomProgressBar
import com.lorrovia.valueplusmobile.data.VPJSONAuditLocationQuery
import com.lorrovia.valueplusmobile.data.VPJSONLocation
import com.lorrovia.valueplusmobile.data.ValuePlusService
import com.lorrovia.valueplusmobile.databinding.ActivityAddNewLocationBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddNewLocationActivity : AppCompatActivity() {

  lateinit var binding: ActivityAddNewLocationBinding

  private lateinit var fusedLocationClient: FusedLocationProviderClient

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityAddNewLocationBinding.inflate(layoutInflater)
    setContentView(binding.root)

    setSupportActionBar(binding.myToolbar)

    // A missing "Image" extra gives 0; missing string extras give null titles.
    supportActionBar?.setIcon(intent.getIntExtra("Image",0))
    supportActionBar?.title = intent.getStringExtra("Title")
    supportActionBar?.subtitle = intent.getStringExtra("Description")

    binding.auditCard.setText(intent.getStringExtra("Arg"))

    // Assigned here because onDestroy and doSaveNewLocation read this lateinit field.
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

    configLocationUpdates(this,this)
    startLocationUpdates(this,this,fusedLocationClient)
  }

  override fun onDestroy() {
    super.onDestroy()
    stopLocationUpdates(fusedLocationClient)
  }

  fun doValidateLocation(view: View) {
    lifecycleScope.launch(Dispatchers.Main) {
      val bar = CustomProgressBar()
      try {
        // The card number comes from the field filled from the "Arg" extra in onCreate.
        val auditNo = binding.auditCard.text.toString()

        bar.show(this@AddNewLocationActivity, "Validating data")

        val locNo   = binding.auditLocationEdit.text.toString()

        val q = VPJSONAuditLocationQuery(auditNo,locNo)
        val msg = ValuePlusService.JSONGetLocationForAuditCard(q)

        showMsgDialog(this@AddNewLocationActivity,"Location",msg)
      } catch (e: Exception) {
        bar.close()
        // Cancellation is rethrown so that leaving the screen is not reported as an error; finally
        // still closes the bar.
        if (e is CancellationException) throw e
        showErrorDialog(this@AddNewLocationActivity, "Validate Error", e.message)
      } finally {
        bar.close()
      }
    }
  }

  fun doSaveNewLocation(view: View) {
    // isBlank also rejects whitespace-only input; the checks run in order and the first failure
    // shows its dialog and stops.
    if (binding.auditLocationEdit.text.isBlank()) {
      showErrorDialog(this, "New Location", "A location must be entered")
      return
    }

    if (binding.newDesc.text.isBlank()) {
      showErrorDialog(this, "New Location", "A location description must be entered")
      return
    }

    if (!MyApp.instance.isLocationEnabled()) {
      showErrorDialog(this, "Location", "Location must be enabled")
      return
    }

    try {
      // The permission is requested only when both fine and coarse are denied, so either grant is
      // enough to continue; after requesting, the method returns without saving.
      if (ActivityCompat.checkSelfPermission(this,
          Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this,
          Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
          arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        return
      }
      // The task can succeed with a null location when none is cached; that value goes unchanged
      // to createLocationString.
      fusedLocationClient.lastLocation
        .addOnSuccessListener { location ->
          lifecycleScope.launch(Dispatchers.Main) {
            val bar = CustomProgressBar()
            try {
              bar.show(this@AddNewLocationActivity, "Saving data")

              val loc     = binding.auditLocationEdit.text.toString()
              val desc    = binding.newDesc.text.toString()
              val locStr = createLocationString(location)

              val h       = VPJSONLocation(loc,desc,locStr)
              // The service takes a list, so the single entry is wrapped in a one-element list.
              val locs    = listOf(h)
              val auditNo = binding.auditCard.text.toString()

              ValuePlusService.JSONDoAddNewHHLocationList(auditNo, locs)

              // Fields are cleared only after the service call returns without throwing, so a
              // failed save keeps the input for another try.
              binding.auditLocationEdit.text.clear()
              binding.newDesc.text.clear()

              binding.auditLocationEdit.requestFocus()

              Toast.makeText(this@AddNewLocationActivity,"New location successfully saved.",
                Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
              bar.close()
              if (e is CancellationException) throw e
              showErrorDialog(this@AddNewLocationActivity, "Save Error", e.message)
            } finally {
              bar.close()
            }
          }
        }
        .addOnFailureListener { exception: Exception ->
          showErrorDialog(this,"Location Error",exception.message)
        }
    } catch (e: Exception) {
      // This catches only errors thrown while checking permission or registering the listeners,
      // not those inside the coroutine.
      showErrorDialog(this,"Save Error",e.message)
    }
  }


}
