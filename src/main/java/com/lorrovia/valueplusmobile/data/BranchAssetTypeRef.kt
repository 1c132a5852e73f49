/*
 * Subclasses ClientConnection.TypeReference with VPAsset, keeping that type for typed decoding.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class BranchAssetTypeRef: ClientConnection.TypeReference<VPAsset>() {}
