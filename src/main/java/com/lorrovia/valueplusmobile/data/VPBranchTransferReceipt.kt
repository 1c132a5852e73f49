/*
 * Carries destination location, comment and DstGcsLoc values for the transfer identified by
 * TrackingNo.
 */
package com.lorrovia.valueplusmobile.data

/**
 * No field has a default, so callers must pass all four; only TrackingNo is non-null.
 */
data class VPBranchTransferReceipt (
    var DstLocation    : String?,
    var TrackingNo    : String,
    var DstComment     : String?,
    var DstGcsLoc      : String?,
)
