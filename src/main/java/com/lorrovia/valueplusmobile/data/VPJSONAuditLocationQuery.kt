/*
 * Pairs two non-null strings, both required at construction since neither has a default.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAuditLocationQuery (
    var AuditCard: String,
    var CountLocation: String
)
