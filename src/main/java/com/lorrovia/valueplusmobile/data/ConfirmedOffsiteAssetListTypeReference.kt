/*
 * Declares the nullable List<VPAsset>? type as a named ClientConnection.TypeReference subclass.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ConfirmedOffsiteAssetListTypeReference : ClientConnection.TypeReference<List<VPAsset>?>()
