/*
 * Supplies a Gson type token for deserializing lists of VPAssetHistory.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class GetBranchAssetHistoryTypeReference : ClientConnection.TypeReference<List<VPAssetHistory>>()
