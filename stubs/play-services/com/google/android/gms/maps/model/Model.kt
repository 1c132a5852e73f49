// Stand-in for the Google Maps SDK's map model: positions and markers.
package com.google.android.gms.maps.model

/**
 * Kept as given; the Maps SDK clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
}

class Marker(val position: LatLng, val title: String?)
