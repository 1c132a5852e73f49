package com.lorrovia.valueplusmobile.data

// Asset History
data class VPAssetHistory (
    var SequenceNo          : String,
    var TrackingNo          : String,
    var AssetNo             : String?,
    var Description         : String?,
    var TransactionType     : String?,
    var Dated               : String?,
    var Status              : String?,
    var FromCompanyName     : String?,
    var FromBranchName      : String?,
    var FromLocation        : String?,
    var ToCompanyName       : String?,
    var ToBranchName        : String?,
    var ToLocation          : String?,
    var Comments            : String?,
    var InspectCode         : String?,
    var AssetSent           : String?,
    var UserId              : String?,
    var SysDate             : String?,
 )
