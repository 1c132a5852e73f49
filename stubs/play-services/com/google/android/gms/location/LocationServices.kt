// Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// which only works through the Google Play services app. It hands on to Android's own
// LocationManager: the last known GPS or network fix, and that manager's updates.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
