/*
 * Both fields are nullable but have no defaults, so callers pass each.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAuditCardQuery(
    var AuditNo: String?,
    var AuditCard: String?
)
