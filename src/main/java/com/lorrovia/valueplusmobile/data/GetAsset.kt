/*
 * Fetches one asset through the shared clientConnInst.doJSONRequest helper and rethrows any error
 * that helper left in lastConnectionError.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Looks an asset up by asset number or tracking number. With branchOnly false the server searches
 * the session's whole company, not just its branch.
 */
@Throws(Exception::class)
suspend fun ValuePlusService.getAssetBlock(AssetNo: String?, TrackingNo: String?, branchOnly: Boolean): VPAsset? = withContext(Dispatchers.IO) {
    // A missing number is passed as JSONObject.NULL, and BranchOnly is always sent.
    val args = listOf(
        JsonArg("AssetNo", AssetNo ?: JSONObject.NULL),
        JsonArg("TrackingNo", TrackingNo ?: JSONObject.NULL),
        JsonArg("BranchOnly", branchOnly)
    )
    val result = clientConnInst.doJSONRequest<VPAsset>(assetServiceName, VPServiceMethods.GetAsset.name, args)
    // The helper reports failures through lastConnectionError, so that field is checked after the
    // call rather than caught.
    if (clientConnInst.lastConnectionError != null) {
        throw Exception(clientConnInst.lastConnectionError)
    }
    result
}
