/*
 * Holds the List<VPJSONDisplay> type that the audit request passes to Gson.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class AuditCardLastScannedForUserDisplayListTypeRef: ClientConnection.TypeReference<List<VPJSONDisplay>>()
