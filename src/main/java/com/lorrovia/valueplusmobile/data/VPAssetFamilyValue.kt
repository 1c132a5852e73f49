package com.lorrovia.valueplusmobile.data

// Value of one asset family field for an asset
data class VPAssetFamilyValue (
   var AssetNo       : String? = null,
   var Family        : String? = null,
   var FamilyLineNo  : Int?    = null,
   var FieldValue    : String? = null,
   var SortOrder     : Int?    = null,
   var AnalysisValYn : String? = null,
   var AnalysisValCode : String? = null,
   var AnalysisDispYn  : String? = null,
   var AnalysisDispName : String? = null,
   var UserId        : String? = null,
   var SysDate       : String? = null,
)
