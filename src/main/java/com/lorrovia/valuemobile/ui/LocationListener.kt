/*
 * Receives every location batch forwarded by Location's update callback.
 */
package com.lorrovia.valuemobile.ui

import com.google.android.gms.location.LocationResult

interface LocationListener {
    fun locationResponse(locationResult: LocationResult)
}
