/*
 * Fixes ClientConnection.TypeReference's type argument to nullable VPJSONAssetSet in a named
 * subclass with no constructor arguments.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection

class ValuePlusServiceDoAddAssetSetTypeRef : ClientConnection.TypeReference<VPJSONAssetSet?>()
