/*
 * Only TrackingNo must be non-null, but all four fields must still be passed.
 */
package com.lorrovia.valueplusmobile.data

data class VPLocationTransfer(
        var TrackingNo:String,
        var DstLocation:String?,
        var DstComment:String?,
        var DstGcsLoc:String?
)
