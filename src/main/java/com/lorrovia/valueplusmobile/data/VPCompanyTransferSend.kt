/*
 * Holds four mutable fields; only TrackingNo is non-nullable.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Omits VPBranchTransferSend's destination branch and location fields.
 */
data class VPCompanyTransferSend(var UpliftNo:String?,
                                 var TrackingNo: String,
                                 var SrcComment:String?,
                                 var SrcGcsLoc:String?)
