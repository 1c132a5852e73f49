/*
 * Sends remote calls from the mobile app to a server's asset and audit services and turns the JSON
 * replies into typed lists and objects. Each suspend wrapper on ValuePlusService hands its work to
 * a matching Block helper on Dispatchers.IO. The two helpers shown here may first ask a launcher
 * over plain HTTP to start the app, and then POST a JSON request over HTTPS. Both helpers share
 * ClientConnection's lastConnectionError: they clear it, set it on any failure, and at the end
 * throw it as an Exception. So callers get either a list or an exception, never a silent error.
 */
package com.lorrovia.valueplusmobile.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every public call wraps a blocking request in withContext(Dispatchers.IO), so callers may invoke
 * these from the main thread. A cancelled caller does not interrupt the blocking request already
 * running; withContext throws CancellationException on return and the result is discarded.
 */
object ValuePlusService {

    /**
     * Service names passed to the client connection together with a method name to pick the remote
     * endpoint. Renaming them changes which server service is called.
     */
    val assetServiceName: String = "VPAssetService"
    val auditServiceName: String = "VPAuditService"

    /**
     * Holds the ClientConnection object itself, so every service call in this file shares one
     * connection instance.
     */
    val clientConnInst: ClientConnection = ClientConnection

    /**
     * Nullable list returns, here and in similar calls, pass the helper's null through unchanged.
     * Callers must tell null apart from an empty list.
     */
    suspend fun getAuditCardLastScannedForUserDisplayList(jsonQuery: VPJSONAuditCardQuery): List<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            // return@withContext only labels the lambda's value; it behaves the same as leaving
            // the call as the last expression.
            return@withContext getAuditCardLastScannedForUserDisplayListBlock(jsonQuery)
        }
    }

    suspend fun getAssetAuditScanSummaryList(jsonQuery: VPJSONAuditCardScanQuery): List<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAuditScanSummaryListBlock(jsonQuery)
        }
    }

    suspend fun getAssetAuditUnscannedList(jsonQuery: VPJSONAuditCardScanQuery): List<VPJSONDisplay>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAuditUnscannedListBlock(jsonQuery)
        }
    }

    suspend fun JSONGetAuditCardListForUser(jsonQuery: VPJSONAuditCardQuery): List<VPJSONAuditCard>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAuditCardListForUserBlock(jsonQuery)
        }
    }

    suspend fun JSONGetAuditCardListForAdmin(jsonQuery: VPJSONAuditCardQuery): List<VPJSONAuditCard>? {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAuditCardListForAdminBlock(jsonQuery)
        }
    }

    /**
     * Returns a non-null String, unlike the nullable list lookups above, so any empty-result
     * convention lives in the Block helper.
     */
    suspend fun JSONGetLocationForAuditCard(jsonQuery: VPJSONAuditLocationQuery): String {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetLocationForAuditCardBlock(jsonQuery)
        }
    }

    suspend fun JSONGetAssetForAudit(assetQuery: VPJSONAssetQuery): List<VPJSONDisplay> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetAssetForAuditBlock(assetQuery)
        }
    }

    suspend fun JSONGetInspectCodeList(): List<VPJSONAssetInspection> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetInspectCodeListBlock()
        }
    }

    suspend fun JSONGetCostCentreList(): List<VPJSONCostCentre> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetCostCentreListBlock()
        }
    }

    suspend fun JSONGetFamilyHList(): List<VPJSONFamilyH> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetFamilyHListBlock()
        }
    }

    suspend fun JSONGetFamilyDList(familyH: VPJSONFamilyH): List<VPJSONFamilyD> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetFamilyDListBlock(familyH)
        }
    }

    suspend fun JSONGetCategoryList(): List<VPJSONCategory> {
        return withContext(Dispatchers.IO) {
            return@withContext JSONGetCategoryListBlock()
        }
    }

    /**
     * Sends the whole count list for one audit card in one call and returns the server's save
     * result object.
     */
    suspend fun JSONDoAddAssetAuditCountList(auditCardCode: String, assetCountList: List<VPJSONAssetCount>): VPJSONAuditAssetSaveResult {
        return withContext(Dispatchers.IO) {
            return@withContext JSONDoAddAssetAuditCountListBlock(auditCardCode, assetCountList)
        }
    }

    /**
     * The block's result is discarded, so callers get no value confirming the locations were
     * added.
     */
    suspend fun JSONDoAddNewHHLocationList(auditCardCode: String, hHLocationList: List<VPJSONLocation>) {
        withContext(Dispatchers.IO) {
            JSONDoAddNewHHLocationListBlock(auditCardCode, hHLocationList)
        }
    }

    suspend fun getCompanyTransferSendList(branchCode: String?): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getCompanyTransferSendListBlock(branchCode)
        }
    }

    suspend fun validateAddCompanyTransferSendList(companyTransferSendList: List<VPCompanyTransferSend>): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddCompanyTransferSendListBlock(companyTransferSendList)
        }
    }

    suspend fun validateAddCompanyTransferReceiptList(companyTransferReceivelist: List<VPCompanyTransferReceipt>): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddCompanyTransferReceiptListBlock(companyTransferReceivelist)
        }
    }

    suspend fun getCompanyTransferReceiptList(): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getCompanyTransferReceiptListBlock()
        }
    }

    suspend fun doCompanyTransferSend(sendList: List<VPCompanyTransferSend>): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doCompanyTransferSendBlock(sendList)
        }
    }

    /**
     * As with the other delete calls, nothing is returned. Callers cannot tell from the return
     * value which transfer codes were removed.
     */
    suspend fun doDeleteCompanyTransferSend(transferCodeList: List<String>) {
        withContext(Dispatchers.IO) {
            doDeleteCompanyTransferSendBlock(transferCodeList)
        }
    }

    suspend fun doCompanyTransferReceipt(transferReceiptList: List<VPCompanyTransferReceipt>): List<VPTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doCompanyTransferReceiptBlock(transferReceiptList)
        }
    }

    /**
     * branchCode goes to the helper as its DstBranchName argument, where null is sent as an empty
     * string.
     */
    suspend fun getBranchTransferSendList(branchCode: String?): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchTransferSendListBlock(branchCode)
        }
    }

    suspend fun validateAddBranchTransferSendList(branchTransferSendList: List<VPBranchTransferSend>): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddBranchTransferSendListBlock(branchTransferSendList)
        }
    }

    suspend fun validateAddBranchTransferReceiptList(branchTransferReceiveList: List<VPBranchTransferReceipt>): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext validateAddBranchTransferReceiptListBlock(branchTransferReceiveList)
        }
    }

    /**
     * Takes no parameters, so the request carries an empty args object and the server picks the
     * receipts from the session alone.
     */
    suspend fun getBranchTransferReceiptList(): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchTransferReceiptListBlock()
        }
    }

    suspend fun doBranchTransferSend(branchTransferSendList: List<VPBranchTransferSend>): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doBranchTransferSendBlock(branchTransferSendList)
        }
    }

    suspend fun doDeleteBranchTransferSend(branchTransferSendCodeList: List<String>) {
        withContext(Dispatchers.IO) {
            doDeleteBranchTransferSendBlock(branchTransferSendCodeList)
        }
    }

    suspend fun doBranchTransferReceipt(branchTransferReceiptList: List<VPBranchTransferReceipt>): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doBranchTransferReceiptBlock(branchTransferReceiptList)
        }
    }

    suspend fun doLocationTransfer(locationTransferList: List<VPLocationTransfer>): List<VPInTransitTransfer> {
        return withContext(Dispatchers.IO) {
            return@withContext doLocationTransferBlock(locationTransferList)
        }
    }

    suspend fun doLocationConfirmOffsiteTransfer(confirmOffsiteTransferList: List<VPConfirmFinalSend>): List<VPAsset> {
        return withContext(Dispatchers.IO) {
            return@withContext doLocationConfirmOffsiteTransferBlock(confirmOffsiteTransferList)
        }
    }

    /**
     * Unlike getAsset, this has no branchOnly flag, and its null result is passed through
     * unchanged.
     */
    suspend fun getBranchAsset(branchCode: String?, assetCode: String?): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchAssetBlock(branchCode, assetCode)
        }
    }

    /**
     * branchOnly defaults to true, so a lookup stays limited to branchCode unless the caller
     * passes false. Null is returned as the Block helper yields it.
     */
    suspend fun getAsset(branchCode: String?, assetCode: String?, branchOnly: Boolean = true): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetBlock(branchCode, assetCode, branchOnly)
        }
    }

    suspend fun getAssetSet(asset: VPAsset): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetSetBlock(asset)
        }
    }

    suspend fun getAssetList(jsonAssetQuery: VPJSONAssetQuery): List<VPAsset>? {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetListBlock(jsonAssetQuery)
        }
    }

    suspend fun DoEditAssetSet(vpJsonAssetSet: VPJSONAssetSet): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext DoEditAssetSetBlock(vpJsonAssetSet)
        }
    }

    suspend fun DoAddAssetSet(vpJsonAssetSet: VPJSONAssetSet): VPJSONAssetSet? {
        return withContext(Dispatchers.IO) {
            return@withContext DoAddAssetSetBlock(vpJsonAssetSet)
        }
    }

    suspend fun DoDeleteAsset(assetToDelete: VPAsset): VPAsset? {
        return withContext(Dispatchers.IO) {
            return@withContext DoDeleteAssetBlock(assetToDelete)
        }
    }

    suspend fun getBranchAssetHistory(branchCode: String?, assetCode: String?): List<VPAssetHistory> {
        return withContext(Dispatchers.IO) {
            return@withContext getBranchAssetHistoryBlock(branchCode, assetCode)
        }
    }

    suspend fun doAllocateAssetList(tranAllocList: List<VPTranAlloc>): List<VPAlloc> {
        return withContext(Dispatchers.IO) {
            return@withContext doAllocateAssetListBlock(tranAllocList)
        }
    }

    suspend fun doDeAllocateAssetList(tranDeAllocList: List<VPTranDeAlloc>): List<VPAlloc> {
        return withContext(Dispatchers.IO) {
            return@withContext doDeAllocateAssetListBlock(tranDeAllocList)
        }
    }

    suspend fun getAssetAllocationList(assetCode: String): List<VPAlloc> {
        return withContext(Dispatchers.IO) {
            return@withContext getAssetAllocationListBlock(assetCode)
        }
    }

    suspend fun GetAssetImageList(assetImage: VPJSONImage): List<VPJSONImage> {
        return withContext(Dispatchers.IO) {
            return@withContext GetAssetImageListBlock(assetImage)
        }
    }

    /**
     * Delegates to addAssetImageRequest rather than a Block-named helper, and returns a non-null
     * VPJSONImage.
     */
    suspend fun AddAssetImage(assetImage: VPJSONImage): VPJSONImage {
        return withContext(Dispatchers.IO) {
            return@withContext addAssetImageRequest(assetImage)
        }
    }

    /**
     * No result is returned. Callers must refresh the image list to see the deletion.
     */
    suspend fun DeleteAssetImage(assetImage: VPJSONImage) {
        withContext(Dispatchers.IO) {
            DeleteAssetImageBlock(assetImage)
        }
    }
}

/**
 * Runs the whole request itself on Dispatchers.IO, so it can also be called directly. It first
 * runs an optional launcher step, then one HTTPS POST, then decodes the result. A failure at
 * either stage ends in an Exception whose message is taken from lastConnectionError. A reply that
 * succeeds but carries no result gives an empty list.
 */
suspend fun ValuePlusService.getBranchTransferReceiptListBlock(): List<VPInTransitTransfer> = withContext(Dispatchers.IO) {
    // With no arguments the loop below adds nothing, so the request ends in "args:{}}".
    val args:List<JsonArg> = listOf<JsonArg>()
    val methodName = VPServiceMethods.GetBranchTransferReceiptList.name
    // The anonymous TypeReference subclass keeps the full List<VPInTransitTransfer> type at
    // runtime, so Gson can build typed elements instead of generic maps.
    val returnType = object : ClientConnection.TypeReference<List<VPInTransitTransfer>>(){}.type
    // The session is read once, and its Pwd field is overwritten below before it is serialised
    // into the request.
    val userSession = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName
    var transferList: List<VPInTransitTransfer>? = null
    // The request is only sent when the Houston launcher did not report a failure
    var launchOk = true
    // Comparing with true means a null or false flag skips the launcher step, and launchOk stays
    // true.
    if (MyApp.instance.vmUseHouston == true) {
        val appName = clientConnInst.appName
        // The launcher is reached over plain HTTP on its own port, with the app name passed as the
        // app query parameter.
        val launchConn = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName).openConnection() as HttpURLConnection
        try {
            launchConn.readTimeout = 10000
            launchConn.connectTimeout = 10000
            launchConn.requestMethod = "POST"
            launchConn.connect()
            // The error is preset before the body is read and cleared only after readText
            // completes.
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val input = BufferedReader(InputStreamReader(launchConn.inputStream, Charsets.UTF_8))
            val content = input.readText()
            clientConnInst.lastConnectionError = null
            // Any launcher reply without the expected success prefix counts as a failure, and the
            // reply text itself becomes the error message.
            if (!content.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = content
                launchOk = false
            }
        } catch (ex: Exception) {
            // Exceptions without a message fall back to the exception's toString, so the error
            // text is never just the bare prefix.
            if (ex.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
            } else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
            }
            launchOk = false
        } finally {
            // The launcher connection is closed on success, on a rejected reply and on an
            // exception alike.
            launchConn.disconnect()
        }
    }
    if (launchOk) {
        // lastConnectionError lives on the shared ClientConnection, so a message left over from an
        // earlier call is cleared here. Otherwise the final check would throw it.
        clientConnInst.lastConnectionError = null
        var response: Any? = null
        var conn: HttpsURLConnection? = null
        try {
            val gSrlz = GsonBuilder().create()
            var argsStr = ""
            var sessionStr = ""
            if (userSession != null) {
                // The cached password is written into the session object so it travels inside the
                // serialised session field.
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                sessionStr = ",session:" + gSrlz.toJson(userSession)
            }
            // For a user session S the finished text reads
            // {object:VPAssetService,session:S,method:GetBranchTransferReceiptList,args:{}}. The
            // names and service values are unquoted.
            val jsonStr = "{object:" + assetServiceName + sessionStr + ",method:" + methodName + ",args:{"
            for (arg in args) {
                // A JSONObject.NULL argument is written as the bare word NULL. Every other value
                // goes through Gson, so strings come out quoted.
                val jsonVal = if (arg.argVal == JSONObject.NULL) "NULL" else gSrlz.toJson(arg.argVal)
                // The comma goes only between arguments, never before the first one.
                if (argsStr.length == 0) {
                    argsStr = argsStr + arg.argName + ":" + jsonVal
                } else {
                    argsStr = argsStr + "," + arg.argName + ":" + jsonVal
                }
            }
            argsStr = "$jsonStr$argsStr}}"
            // org.json accepts the unquoted names and values built above. A malformed string
            // throws here, and the catch below records the error.
            val requestObj = JSONObject(argsStr)
            // The request goes to the root path of vmHostPort over HTTPS. The service and method
            // are named only inside the JSON body.
            val url = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
            conn = url.openConnection() as HttpsURLConnection
            // Reads may wait up to 30 seconds, three times the launcher's limit, because this call
            // waits for the server to do the actual work.
            conn.readTimeout = 30000 /* milliseconds */
            conn.connectTimeout = 10000 /* milliseconds */
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(conn, requestObj)
            conn.connect()
            val responseCode: Int = conn.responseCode
            // Only 200, 201 and 202 can yield a list. Any other status code is turned into an
            // error message below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (conn.contentType == "application/vnd.android.package-archive") {
                    val inputStream = conn.content as InputStream
                    response = clientConnInst.doWriteAPKUpgradeFile(inputStream)
                    transferList = response as List<VPInTransitTransfer>
                } else {
                    val responseStream: InputStream = conn.inputStream
                    val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                    val responseString = responseStreamReader.readText()
                    responseStreamReader.close()
                    responseStream.close()
                    val rspJson: JsonObject = gSrlz.fromJson(responseString, JsonObject::class.java)
                    // The reply envelope must carry status "ok". An ok reply without a result
                    // field leaves the list null, so an empty list is returned with no error.
                    if (rspJson.has("status") && (rspJson["status"].asString == "ok")) {
                        if (rspJson.has("result")) {
                            // The result element is re-serialised to text so Gson can decode it
                            // against returnType into typed transfer objects.
                            val rspObj = gSrlz.toJson(rspJson["result"])
                            response = gSrlz.fromJson(rspObj, returnType)
                            transferList = response as List<VPInTransitTransfer>
                        }
                    } else {
                        // When status is present but not ok, its value is used, for example
                        // "Server error: denied". When status is absent, the whole reply text is
                        // used instead.
                        clientConnInst.lastConnectionError = "Server error: " + (rspJson["status"]?.asString ?: responseString)
                    }
                }
            } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                response = gSrlz.fromJson(conn.responseMessage, returnType)
                transferList = response as List<VPInTransitTransfer>
            } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                // For 202 the list is decoded directly from the body, with no status or result
                // envelope.
                response = gSrlz.fromJson((conn.content as InputStream).bufferedReader().readText(), returnType)
                transferList = response as List<VPInTransitTransfer>
            } else {
                // Escaped newline sequences in the message become real line breaks, so "a\nb"
                // written as two characters is shown on two lines.
                if (conn.responseMessage != null) {
                    clientConnInst.lastConnectionError = conn.responseMessage
                    clientConnInst.lastConnectionError =
                        clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } catch (ex: Exception) {
            if (ex.message == null) {
                clientConnInst.lastConnectionError = "ERROR:$ex"
            } else {
                clientConnInst.lastConnectionError = "ERROR:" + ex.message
            }
            // Any list built before the exception is dropped, so only the error message survives.
            transferList = null
        } finally {
            // conn is still null if the failure happened before openConnection. The safe call then
            // skips disconnect.
            conn?.disconnect()
        }
    }
    // A missing list becomes empty, so the function never returns null.
    val result = transferList ?: listOf()
    // Every failure path leaves a message in lastConnectionError. Throwing it here turns launcher,
    // HTTP, server and parse failures into one exception type for callers.
    if (clientConnInst.lastConnectionError != null) {
        throw Exception(clientConnInst.lastConnectionError)
    }
    // The empty or decoded list becomes the value of withContext and so the function's result.
    result
}

/**
 * Follows the same launcher, POST and error steps as getBranchTransferReceiptListBlock but sends a
 * single DstBranchName argument.
 */
suspend fun ValuePlusService.getBranchTransferSendListBlock(DstBranchName: String?): List<VPInTransitTransfer> = withContext(Dispatchers.IO) {
    // A null branch is sent as an empty string, not as NULL. Gson therefore writes
    // DstBranchName:"" and the argument is always present in the request.
    val args = listOf<JsonArg>(
        JsonArg(
            argName = "DstBranchName",
            argVal = DstBranchName ?: ""
        )
    )
    val methodName = VPServiceMethods.GetBranchTransferSendList.name
    val returnType = object : ClientConnection.TypeReference<List<VPInTransitTransfer>>(){}.type
    val userSession = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName
    var transferList: List<VPInTransitTransfer>? = null
    // The request is only sent when the Houston launcher did not report a failure
    var launchOk = true
    // Same launcher gate as the receipt helper. A rejected or failed launch sets launchOk false,
    // so no HTTPS request is made and the stored error is thrown at the end.
    if (MyApp.instance.vmUseHouston == true) {
        val appName = clientConnInst.appName
        val launchConn = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName).openConnection() as HttpURLConnection
        try {
            launchConn.readTimeout = 10000
            launchConn.connectTimeout = 10000
            launchConn.requestMethod = "POST"
            launchConn.connect()
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val input = BufferedReader(InputStreamReader(launchConn.inputStream, Charsets.UTF_8))
            val content = input.readText()
            clientConnInst.lastConnectionError = null
            if (!content.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = content
                launchOk = false
            }
        } catch (ex: Exception) {
            if (ex.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
            } else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
            }
            launchOk = false
        } finally {
            launchConn.disconnect()
        }
    }
    if (launchOk) {
        // Clearing here drops both a stale message from another call and any launcher state, once
        // the launch has succeeded or been skipped.
        clientConnInst.lastConnectionError = null
        var response: Any? = null
        var conn: HttpsURLConnection? = null
        try {
            val gSrlz = GsonBuilder().create()
            var argsStr = ""
            var sessionStr = ""
            if (userSession != null) {
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                sessionStr = ",session:" + gSrlz.toJson(userSession)
            }
            // With branch B1 the body becomes
            // {object:VPAssetService,session:S,method:GetBranchTransferSendList,args:{DstBranchName:"B1"}}.
            val jsonStr = "{object:" + assetServiceName + sessionStr + ",method:" + methodName + ",args:{"
            for (arg in args) {
                // The branch argument is never JSONObject.NULL because of the empty-string
                // default, so it always goes through Gson.
                val jsonVal = if (arg.argVal == JSONObject.NULL) "NULL" else gSrlz.toJson(arg.argVal)
                if (argsStr.length == 0) {
                    argsStr = argsStr + arg.argName + ":" + jsonVal
                } else {
                    argsStr = argsStr + "," + arg.argName + ":" + jsonVal
                }
            }
            argsStr = "$jsonStr$argsStr}}"
            val requestObj = JSONObject(argsStr)
            val url = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
            conn = url.openConnection() as HttpsURLConnection
            conn.readTimeout = 30000 /* milliseconds */
            conn.connectTimeout = 10000 /* milliseconds */
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(conn, requestObj)
            conn.connect()
            val responseCode: Int = conn.responseCode
            // The status code was read once into responseCode. The 201 and 202 checks below read
            // conn.responseCode again, which returns the same stored value.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (conn.contentType == "application/vnd.android.package-archive") {
                    val inputStream = conn.content as InputStream
                    response = clientConnInst.doWriteAPKUpgradeFile(inputStream)
                    transferList = response as List<VPInTransitTransfer>
                } else {
                    val responseStream: InputStream = conn.inputStream
                    val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                    val responseString = responseStreamReader.readText()
                    responseStreamReader.close()
                    responseStream.close()
                    val rspJson: JsonObject = gSrlz.fromJson(responseString, JsonObject::class.java)
                    // A reply such as {"status":"ok","result":[]} decodes to an empty list.
                    // Without result the list stays null and also ends up empty.
                    if (rspJson.has("status") && (rspJson["status"].asString == "ok")) {
                        if (rspJson.has("result")) {
                            val rspObj = gSrlz.toJson(rspJson["result"])
                            response = gSrlz.fromJson(rspObj, returnType)
                            transferList = response as List<VPInTransitTransfer>
                        }
                    } else {
                        clientConnInst.lastConnectionError = "Server error: " + (rspJson["status"]?.asString ?: responseString)
                    }
                }
            } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                response = gSrlz.fromJson(conn.responseMessage, returnType)
                transferList = response as List<VPInTransitTransfer>
            } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                response = gSrlz.fromJson((conn.content as InputStream).bufferedReader().readText(), returnType)
                transferList = response as List<VPInTransitTransfer>
            } else {
                // The HTTP reason phrase, when present, becomes the thrown message; otherwise a
                // generic network message is used.
                if (conn.responseMessage != null) {
                    clientConnInst.lastConnectionError = conn.responseMessage
                    clientConnInst.lastConnectionError =
                        clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } catch (ex: Exception) {
            if (ex.message == null) {
                clientConnInst.lastConnectionError = "ERROR:$ex"
            } else {
                clientConnInst.lastConnectionError = "ERROR:" + ex.message
            }
            // Resetting the list on failure means a partial decode can never be returned alongside
            // an error.
            transferList = null
        } finally {
            conn?.disconnect()
        }
    }
    // Null becomes an empty list, but that list is returned only when no error message is set.
    val result = transferList ?: listOf()
    // This single check covers both the launcher and the request failures, because both write to
    // the shared lastConnectionError.
    if (clientConnInst.lastConnectionError != null) {
        throw Exception(clientConnInst.lastConnectionError)
    }
    result
}
