/*
 * Holds one in-transit asset transfer record, pairing source-side and destination-side details
 * with tracking and status fields.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Every field is mutable and, except SeqNo, nullable; dates stay as strings with no parsing here.
 */
data class VPInTransitTransfer(
    var SeqNo: Int,
    var UpliftNo: String?,
    var SrcBranchName: String?,
    var SrcLocation: String?,
    var SrcDate: String?,
    var SrcUserId: String?,
    var SrcComment: String?,
    var SrcGcsLoc: String?,
    var DstBranchName: String?,
    var DstLocation: String?,
    var DstDate: String?,
    var DstUserId: String?,
    var DstComment: String?,
    var DstGcsLoc: String?,
    var AssetNo: String?,
    var TrackingNo: String?,
    var TransferStatus: String?,
    var UserId: String?,
    var SysDate: String?)
