/*
 * Supplies the List<VPJSONDisplay> type for decoding server JSON lists.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class AssetForAuditTypeReference : ClientConnection.TypeReference<List<VPJSONDisplay>>() {
}
