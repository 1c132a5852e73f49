/*
 * Captures the nullable list of nullable VPJSONFamilyH type for Gson decoding.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

internal class FamilyHListTypeReference : ClientConnection.TypeReference<List<VPJSONFamilyH?>?>()
