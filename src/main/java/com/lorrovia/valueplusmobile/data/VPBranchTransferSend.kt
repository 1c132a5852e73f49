/*
 * Groups six mutable transfer fields into one data class value.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Only TrackingNo must be non-null; every other field accepts null.
 */
data class VPBranchTransferSend(var UpliftNo:String?,
                                var DstBranchName:String?,
                                var DstLocation: String?,
                                var TrackingNo: String,
                                var SrcComment:String?,
                                var SrcGcsLoc:String?)
