/*
 * Shows a map with a fixed marker and a marker for the device, and re-centres the map on each
 * location update. onCreate requests the map asynchronously and builds a Location helper whose
 * listener redraws the map. onStart starts updates or asks for permission, onStop removes them,
 * and permission results are passed on to the helper. onMapReady stores the map; until then,
 * updates are dropped.
 */
package com.lorrovia.valuemobile.ui

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorrovia.valuemobile.R
import com.lorrovia.valuemobile.data.showErrorDialog
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private var mLocationManager : LocationManager? = null
    var location : Location? = null
    val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        try {
            // If the layout has no SupportMapFragment with this id, the cast throws and the catch
            // below shows an error dialog instead of crashing.
            val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)

            // A result that arrives before onMapReady has assigned mMap is skipped; later results
            // draw the map.
            location = Location(this,object : LocationListener {
                override fun locationResponse(locationResult: LocationResult) {
                    if (!::mMap.isInitialized) return
                    // now update UI
                    mMap.clear()
                    // The result may carry no last location. In that case only the fixed marker is
                    // drawn and the camera is not moved.
                    val location = if(locationResult.lastLocation == null) null else LatLng(locationResult.lastLocation!!.latitude, locationResult.lastLocation!!.longitude)

                    MapsInitializer.initialize(this@MapsActivity)
                    mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    // The fixed marker is re-added on every update because clear removed it.
                    val johannesburg = LatLng(-26.195246, 28.034088)
                    mMap.addMarker(MarkerOptions().position(johannesburg).title("Marker in Johannesburg"))
                    if(location != null) {
                        mMap.addMarker(MarkerOptions().position(location).title("Me"))
                    }
                    if(location != null) {
                        // newLatLng pans to the device position while keeping the current zoom
                        // level.
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(location))
                    }
                }


            })
            mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager



        }
        catch (ex : Exception){
            // A failure before the helper is assigned leaves location null, so onStart, onStop and
            // permission forwarding then do nothing.
            showErrorDialog(this,"Location Error",ex.message)
        }

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Passing the result on lets the helper start updates once the user grants the permission
        // it asked for.
        if(location != null) {
            location?.onRequestPermissionsResult(requestCode, grantResults)
        }
    }
    override fun onStart() {
        super.onStart()
        if(location != null) {
            // Starting here pairs with onStop, so updates run only while the activity is visible.
            // If permission is still missing, each start asks for it again.
            location?.initializeLocation()
        }
    }

    /**
     * Updates stop whenever the activity is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        if(location != null) {
            location?.stopUpdateLocation()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try{
            // From here on, the listener stops skipping results and draws on this map.
            mMap = googleMap

        }
        catch (ex : Exception){
            System.out.print(ex.message)
        }

    }
}
