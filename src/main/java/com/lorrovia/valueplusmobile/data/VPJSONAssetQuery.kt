/*
 * Groups optional asset fields into one value. Every property is nullable and defaults to null, so
 * any subset can be set; RangeM is the only numeric field.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAssetQuery(
    var AssetNo: String? = null,
    var TrackingNo: String? = null,
    var Description: String? = null,
    var AssetStatus: String? = null,
    var GroupCode: String? = null,
    var Category: String? = null,
    var Family: String? = null,
    var Location: String? = null,
    var Phantom: String? = null,
    var AssetAddress: String? = null,
    var AssetGcsLoc: String? = null,
    var RangeM: Int? = null
)
