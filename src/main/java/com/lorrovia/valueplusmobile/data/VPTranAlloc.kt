/*
 * Carries one allocation transaction as a mutable record of nullable strings and an optional
 * integer quantity.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Equality and hashCode compare every field.
 */
data class VPTranAlloc(
    var TrackingNo: String?,
    var AssetNo: String?,
    var ContractCode: String?,
    var Customer: String?,
    var EntityCode: String?,
    var Location: String?,
    var DocRef: String?,
    var DocType: String?,
    var Quantity: Int?,
    var Comment: String?,
    var TranDate: String?,
    var TranGcsLoc: String?
)
