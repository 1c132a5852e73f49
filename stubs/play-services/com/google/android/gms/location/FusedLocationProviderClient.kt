// Stand-in for Google Play services' FusedLocationProviderClient, backed by LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /** The newest of the last known GPS and network fixes; null when the device has none. */
    val lastLocation: Task<Location>
        get() = try {
            Tasks.forResult(newestFix())
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    private fun newestFix(): Location? =
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    /** Delivers the last known fix at once, then each update of the enabled providers. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val loop = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        for (provider in providers.filter { manager.isProviderEnabled(it) }) {
            // Only fastestInterval and smallestDisplacement reach LocationManager, and interval
            // and priority are ignored, while the fused provider uses them to pace updates and
            // pick accuracy.
            manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, listener, loop)
        }
        newestFix()?.let { fix -> Handler(loop).post { if (listeners[callback] === listener) listener.onLocationChanged(fix) } }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
