package com.lorrovia.valueplusmobile.data

/**
 * Holds an Asset together with all of its AssetFamilyValues.
 */

data class VPJSONAssetSet(
    var Asset: VPAsset,
    var AssetFamilyValueList: MutableList<VPAssetFamilyValue>? = mutableListOf()
)
