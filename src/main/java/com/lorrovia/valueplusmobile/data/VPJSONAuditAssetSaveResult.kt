package com.lorrovia.valueplusmobile.data

/*
* Class file to contain information returned after assets are saved.
* */

data class VPJSONAuditAssetSaveResult(
    var AssetCount: Int? = null, //Asset count for this card
    var AssetQty : Double? = null, //Total quantity for this card
    var TotalAssetCountForCard: Int? = null // Total number of assets for this card
)
