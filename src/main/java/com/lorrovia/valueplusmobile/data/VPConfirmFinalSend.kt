/*
 * Holds five mutable fields, including an asset number, as one data class value.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Generated equals and hashCode compare all five fields, so changing any field after the object is
 * put in a hash-based collection changes its hash.
 */
data class VPConfirmFinalSend(var UpliftNo:String?,
                              var AssetNo: String?,
                              var TrackingNo: String,
                              var TranComment:String?,
                              var TranGcsLoc:String?)
