/*
 * Groups three nullable strings, each defaulting to null, so a no-argument instance can be built.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAuditCardScanQuery (
    var AuditNo: String? = null,
    var AuditCard: String? = null,
    var CountLocation: String? = null
)
