/*
 * Groups four mutable destination-side fields into one data class value.
 */
package com.lorrovia.valueplusmobile.data

/**
 * TrackingNo alone cannot be null.
 */
data class VPCompanyTransferReceipt(var DstLocation: String?,
                                    var TrackingNo: String,
                                    var DstComment:String?,
                                    var DstGcsLoc:String?)
