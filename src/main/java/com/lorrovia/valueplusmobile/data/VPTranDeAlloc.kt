/*
 * Mutable deallocation record in which AllocNo is the only field that cannot be null.
 */
package com.lorrovia.valueplusmobile.data

data class VPTranDeAlloc(
    var AllocNo: Int,
    var TrackingNo: String?,
    var AssetNo: String?,
    var Comment: String?,
    var Quantity: Int?,
    var TranDate: String?,
    var TranGcsLoc: String?
)
