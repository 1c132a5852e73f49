/*
 * Wraps one inspect code, which may be null but must be passed.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONInspectQuery(
        var InspectCode:String?
)
