/*
 * Holds one audit card record; only AuditNo, AuditCard and CardStatus must be non-null.
 */
package com.lorrovia.valueplusmobile.data

data class VPJSONAuditCard(
    var AuditNo: String,
    var AuditCard: String, //Card number
    var Description1: String?,
    var Description2: String?,
    var Description3: String?,
    var Description4: String?,
    var LocationUser: String?,
    var CardStatus: String
)
