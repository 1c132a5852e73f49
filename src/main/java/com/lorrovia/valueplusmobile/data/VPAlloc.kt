/*
 * Holds one allocation record: a required allocation number and asset number, plus nullable
 * descriptive fields, all mutable.
 */
package com.lorrovia.valueplusmobile.data

data class VPAlloc(
    var AllocNo: Int,
    var AssetNo: String,
    var AllocType: String?,
    var AllocDocRef: String?,
    var AllocStatus: String?,
    var TrackingNo: String?,
    var Quantity: Int?,
    var AllocLocation: String?,
    var AllocContract: String?,
    var AllocEntity: String?,
    var AllocCustomer: String?,
    var Comment: String?,
    var UserId: String?,
    var SysDate: String?
)
