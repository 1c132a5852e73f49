/*
 * Supplies the VPJSONImage type that the add request passes to Gson's fromJson.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class AddAssetImageTypeReference:
    ClientConnection.TypeReference<VPJSONImage>()
