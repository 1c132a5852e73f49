/*
 * Wraps the fused location provider for one activity. It checks fine and coarse location
 * permission and asks for it when missing. Once permission is in place it starts periodic
 * high-accuracy updates and hands each result to the listener given at construction. The host must
 * call initializeLocation to start and pass its permission result to onRequestPermissionsResult so
 * updates can begin after a grant. It must call stopUpdateLocation to remove the single shared
 * callback.
 */
package com.lorrovia.valuemobile.ui

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

class Location(
    var activity: AppCompatActivity,
    locationListener: LocationListener
) {
    private val permissionFineLocation = "android.permission.ACCESS_FINE_LOCATION"
    private val permissionCoarseLocation = "android.permission.ACCESS_COARSE_LOCATION"
    /**
     * Tags the permission dialog so onRequestPermissionsResult ignores results that belong to
     * other requests.
     */
    private val REQUEST_CODE_LOCATION = 100
    private var fusedLocationClient: FusedLocationProviderClient? = FusedLocationProviderClient(activity.applicationContext)
    private lateinit var locationRequest: LocationRequest
    /**
     * The same callback instance is registered and later removed, so removeLocationUpdates matches
     * the registration made in getLocation.
     */
    private var callback: LocationCallback
    init {
        initializeLocationRequest()

        // Each result batch goes straight to the listener with no filtering or null check on its
        // locations.
        callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                locationListener.locationResponse(locationResult)
            }
        }

    }
    private fun initializeLocationRequest() {
        locationRequest = LocationRequest()
        // Values are in milliseconds. Updates are wanted about every 50 seconds, but may arrive as
        // often as every 5 seconds when locations are available sooner.
        locationRequest.interval = 50000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    private fun validatePermissionsLocation(): Boolean {
        val fineLocationAvailable: Boolean = ActivityCompat.checkSelfPermission(activity.applicationContext, permissionFineLocation) == PackageManager.PERMISSION_GRANTED
        val coarseLocationAvailable: Boolean = ActivityCompat.checkSelfPermission(activity.applicationContext, permissionCoarseLocation) == PackageManager.PERMISSION_GRANTED
        // Both permissions must be granted. If either is missing, initializeLocation takes the
        // permission request path instead.
        return fineLocationAvailable && coarseLocationAvailable
    }
    private fun requestPermissions() {
        // The rationale check only decides whether an explanatory toast is shown. The permission
        // dialog is requested in either case.
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionFineLocation)
        if (showRationale) {
            Toast.makeText(
                activity.applicationContext, "Permission is required to obtain location",
                Toast.LENGTH_SHORT
            ).show()
        }
        permissionRequest()
    }
    private fun permissionRequest() {
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                permissionFineLocation,
                permissionCoarseLocation
            ), REQUEST_CODE_LOCATION
        )
    }
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only the first entry, fine location, decides the outcome. An empty array, as from a
            // cancelled dialog, counts as a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) getLocation() else Toast.makeText(
                activity.applicationContext,
                "You did not give permissions to get location",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    fun stopUpdateLocation() {
        if (null != fusedLocationClient) {
            fusedLocationClient!!.removeLocationUpdates(callback)
        }
    }


    /**
     * Entry point for the host. Updates start at once when permission is already held; otherwise
     * they wait for the dialog's answer.
     */
    fun initializeLocation() {
        if (validatePermissionsLocation()) getLocation()
        else requestPermissions()
    }
    @SuppressLint("MissingPermission")
    private fun getLocation() {
        validatePermissionsLocation()
        if (fusedLocationClient != null) {
            // A null looper makes the library deliver results on the calling thread's looper,
            // which is the main thread when called from onStart or the permission result.
            fusedLocationClient!!.requestLocationUpdates(locationRequest, callback, null)
        }
    }


}
