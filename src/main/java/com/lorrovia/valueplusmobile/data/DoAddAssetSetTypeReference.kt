/*
 * Declares a ClientConnection.TypeReference whose generic argument is fixed to VPJSONAssetSet.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class DoAddAssetSetTypeReference:
    ClientConnection.TypeReference<VPJSONAssetSet>()
