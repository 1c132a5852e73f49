/*
 * Supplies the List<VPJSONLocation> type that Gson uses to decode location lists.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class HHLocationListTypeReference : ClientConnection.TypeReference<List<VPJSONLocation>>() {
}
