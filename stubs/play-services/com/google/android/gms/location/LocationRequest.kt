// Stand-in for Google Play services' LocationRequest: how often and how precisely to update.
package com.google.android.gms.location

class LocationRequest {
    var interval: Long = 3600000
    var fastestInterval: Long = 600000
    var smallestDisplacement: Float = 0f
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
