// Stand-in for the Google Maps SDK's SupportMapFragment (a map renderer that needs the Google Play
// services app). It draws no map: its view lists the markers and the camera's target as text.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap { text -> (view as? TextView)?.text = text }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(16, 16, 16, 16) }

    /** Hands the map over on the main thread, as soon as the caller's current work is done. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

object MapsInitializer {
    /**
     * Always returns 0 (success) without initializing anything; the Maps SDK returns an error code
     * when Play services is unavailable.
     */
    @JvmStatic
    fun initialize(context: android.content.Context): Int = 0
}
