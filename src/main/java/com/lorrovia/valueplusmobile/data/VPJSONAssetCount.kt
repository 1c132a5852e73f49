package com.lorrovia.valueplusmobile.data

/**
 * TrackingNo, CountLocation, InspectCode and TranGcsLoc must be non-null. A null CountQty stays
 * distinct from a count of zero.
 */
data class VPJSONAssetCount(
    var TrackingNo: String,      //  tracking no
    var CountLocation: String,   //  gcs location
    var TranComment: String?,    //  comment
    var NewDesc: String?,        //  new desc
    var CountQty: Double?,       //  count qty
    var InspectCode: String,     //  inspect code
    var NewAltAssetNo: String?,  //  new alt asset no
    var NewProdSerial: String?,  //  new prod serial
    var TranGcsLoc: String      //  tran gcs loc
)
