// Stand-in for the Google Maps SDK's GoogleMap: keeps the markers and camera target, and shows them
// as text through [show].
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val show: (String) -> Unit) {
    val markers = mutableListOf<Marker>()
    var cameraTarget: LatLng? = null
        private set
    /**
     * Setting the map type only stores the value and redraws nothing; the Maps SDK changes the
     * tiles shown.
     */
    var mapType: Int = MAP_TYPE_NORMAL

    fun clear() {
        markers.clear()
        redraw()
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!, options.title)
        markers += marker
        redraw()
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        redraw()
    }

    private fun redraw() = show(
        (markers.map { "${it.title}: ${it.position.latitude}, ${it.position.longitude}" } +
            listOfNotNull(cameraTarget?.let { "Camera: ${it.latitude}, ${it.longitude}" })).joinToString("\n")
    )

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}

class CameraUpdate internal constructor(val target: LatLng)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng)
}
