package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

// Type token for a list of asset images
class AssetImageListTypeReference :
    ClientConnection.TypeReference<List<VPJSONImage?>?>()
