/*
 * Holds one image record's fields as nullable strings, all defaulting to null, so any subset can
 * be set.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONImage(
        var AssetNo:String?=null,
        var TrackingNo:String?=null,  // linked to tracking number
        var ImageName:String?=null,
        var ImageDate:String?=null,
        var ImageBin:String?=null,
        var ScanGcsLoc:String?=null
)
