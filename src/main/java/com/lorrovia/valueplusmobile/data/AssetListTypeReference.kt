/*
 * Captures the generic List<VPAsset> type so JSON decodes into typed elements.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class AssetListTypeReference : ClientConnection.TypeReference<List<VPAsset>>() {}
