/*
 * Supplies the VPJSONImage type that the delete request passes to Gson's fromJson.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class DeleteAssetImageTypeReference:
    ClientConnection.TypeReference<VPJSONImage>()
