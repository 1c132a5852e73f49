/*
 * Fixes VPAsset as the type argument of a ClientConnection.TypeReference subclass.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class GetAssetTypeReference : ClientConnection.TypeReference<VPAsset>()
