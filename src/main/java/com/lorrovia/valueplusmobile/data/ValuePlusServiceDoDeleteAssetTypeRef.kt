/*
 * Fixes ClientConnection.TypeReference's type argument to nullable VPAsset, so instances are
 * created without naming generics.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValuePlusServiceDoDeleteAssetTypeRef : ClientConnection.TypeReference<VPAsset?>()
