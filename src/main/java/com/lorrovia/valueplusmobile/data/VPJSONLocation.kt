/*
 * Holds a location's code, description and TranGcsLoc as required non-null strings.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONLocation(
        var LocationCode: String,
        var LocationDesc:String,
        var TranGcsLoc:String
)
