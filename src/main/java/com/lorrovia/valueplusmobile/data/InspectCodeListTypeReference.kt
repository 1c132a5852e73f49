/*
 * Captures the nullable list of nullable VPJSONAssetInspection type for Gson decoding.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

internal class InspectCodeListTypeReference : ClientConnection.TypeReference<List<VPJSONAssetInspection?>?>()
