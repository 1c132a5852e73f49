/*
 * Sends company transfer receipts to the asset service for validation and returns the resulting
 * VPTransfer list. The work runs on Dispatchers.IO. A labelled run block performs the optional
 * launcher call and then the HTTPS request. Each success path returns a decoded list early; every
 * failure records text in the shared lastConnectionError and yields null. After the block, that
 * shared error decides whether the caller gets an Exception or the list, with a null response
 * becoming an empty list.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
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
 * Switching to Dispatchers.IO moves the blocking socket reads away from the calling coroutine's
 * thread.
 */
internal suspend fun validateAddCompanyTransferReceiptListBlock(transferReceiptList: List<VPCompanyTransferReceipt>): List<VPTransfer> = withContext(Dispatchers.IO) {
    // The receipts are sent together as a single argument named TransferList.
    val jsonArgs = listOf(JsonArg("TransferList", transferReceiptList))
    val _progClientConnection = ValuePlusService.clientConnInst
    val _progClientAssetServiceName = ValuePlusService.assetServiceName
    val _progClientMethodName = VPServiceMethods.ValidateAddCompanyTransferReceiptList.name

    // The named ValidatedCompanyTransferReceiptListTypeReference supplies the List<VPTransfer>
    // type used for every decode below.
    val _progClientResponseType = ValidatedCompanyTransferReceiptListTypeReference().type
    val _progClientSession = MyApp.instance.userSession
    val _progClientHostName = MyApp.instance.vmHostName
    // The launch label lets any path leave early with a list or null; falling off the end yields
    // null.
    val response: List<VPTransfer>? = run launch@{
        // Check if we need to call the launcher before getting data from the VM.
        if (MyApp.instance.vmUseHouston) {
            val _launcher_url = URL("http://" + _progClientHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + _progClientConnection.appName)
            val _launcher_connection = _launcher_url.openConnection() as HttpURLConnection
            try {
                _launcher_connection.readTimeout = 10000
                _launcher_connection.connectTimeout = 10000
                _launcher_connection.requestMethod = "POST"
                _launcher_connection.connect()
                _progClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
                val _launcher_stream = _launcher_connection.inputStream
                val _launcher_response = _launcher_stream.bufferedReader().readText()
                // The error is cleared after the launcher body is read, so only a reply lacking
                // the "Houston Success: " prefix, or a thrown exception, keeps it set.
                _progClientConnection.lastConnectionError = null
                if (!_launcher_response.startsWith("Houston Success: ")) {
                    // Set last connection error so user can see it.
                    _progClientConnection.lastConnectionError = _launcher_response
                    // Leaving with null here means the service is never called, and the error
                    // recorded above makes the function throw afterwards.
                    return@launch null
                }
            } catch (_launcher_exc: Exception) {
                // Set last connection error so user can see it.
                if (_launcher_exc.message == null) {
                    _progClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:$_launcher_exc"
                } else {
                    _progClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + _launcher_exc.message
                }
                return@launch null
            } finally {
                _launcher_connection.disconnect()
            }
        }
        // Clears any error left by a previous call, so the final check reflects only this request.
        _progClientConnection.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()
            val sb = StringBuilder()
            var startBrace: String
            startBrace = ""
            if (_progClientSession != null) {
                // The cached password is copied into the session before Gson serializes it, so the
                // request carries it inside the session field.
                _progClientSession.Pwd = MyApp.instance.cachedPwd.toString()
                startBrace = ",session:" + gson.toJson(_progClientSession)
            }
            // The unquoted request text takes the form
            // {object:S,session:{...},method:M,args:{TransferList:[...]}}, and the session part is
            // dropped when there is no session.
            val header = "{object:" + _progClientAssetServiceName + startBrace + ",method:" + _progClientMethodName + ",args:{"
            for (full in jsonArgs) {
                val _progClientText: String
                // A JSONObject.NULL argument becomes the literal NULL; otherwise Gson serializes
                // the value.
                if (full.argVal == JSONObject.NULL) _progClientText = "NULL" else _progClientText = gson.toJson(full.argVal)
                if (sb.isEmpty()) {
                    sb.append(full.argName + ":" + _progClientText)
                } else {
                    sb.append("," + full.argName + ":" + _progClientText)
                }
            }

            // Parsing the built text here makes any malformed request throw before the connection
            // opens, caught as an "ERROR:" message.
            val body = JSONObject(header + sb.toString() + "}}")
            val url = URL("https://" + _progClientHostName + ":" + MyApp.instance.vmHostPort)
            val connection = url.openConnection() as HttpsURLConnection
            try {
                // Timeouts are in milliseconds: 30 seconds for the reply, 10 seconds to connect.
                connection.readTimeout = 30000
                connection.connectTimeout = 10000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                _progClientConnection.setPostRequestContent(connection, body)
                connection.connect()

                val serverResponseCode = connection.responseCode
                if (serverResponseCode == HttpsURLConnection.HTTP_OK) {
                    // An APK response is written out as the upgrade file.
                    if (connection.contentType == "application/vnd.android.package-archive") {
                        return@launch _progClientConnection.doWriteAPKUpgradeFile(connection.content as InputStream) as List<VPTransfer>
                    } else {
                        val responseStream = connection.inputStream
                        val rd = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                        val result = rd.readText()
                        rd.close()
                        responseStream.close()

                        val resObj = gson.fromJson(result, JsonObject::class.java)
                        // A status other than "ok" is an error. With "ok" but no result field, the
                        // block ends in null and the caller receives an empty list.
                        if (resObj.has("status") && (resObj.get("status").getAsString() == "ok")) {
                            if (resObj.has("result")) {
                                return@launch gson.fromJson<List<VPTransfer>>(gson.toJson(resObj.get("result")), _progClientResponseType)
                            }
                        } else {
                            // A missing status field makes the message fall back to the whole
                            // reply body.
                            _progClientConnection.lastConnectionError = "Server error: " + (resObj.get("status")?.getAsString() ?: result)
                        }
                    }
                } else {
                    if (connection.responseCode == HttpsURLConnection.HTTP_CREATED) {
                        // For a 201 reply, the HTTP status message is what gets decoded, not the
                        // body.
                        return@launch gson.fromJson<List<VPTransfer>>(connection.responseMessage, _progClientResponseType)
                    } else if (connection.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                        // For a 202 reply, the body is decoded as the list directly, with no
                        // status wrapper.
                        return@launch gson.fromJson<List<VPTransfer>>((connection.content as InputStream).bufferedReader().readText(), _progClientResponseType)
                    } else {
                        if (connection.responseMessage != null) {
                            _progClientConnection.lastConnectionError = connection.responseMessage
                            // Replaces each two-character backslash-n with a newline so that
                            // server messages spread over lines read properly.
                            _progClientConnection.lastConnectionError = _progClientConnection.lastConnectionError!!.replace("\\n", "\n")
                        } else {
                            _progClientConnection.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (exc: Exception) {
            // Exceptions lacking a message are reported by their string form, which names the
            // class.
            if (exc.message == null) {
                _progClientConnection.lastConnectionError = "ERROR:$exc"
            } else {
                _progClientConnection.lastConnectionError = "ERROR:" + exc.message
            }
        }
        null
    }

    // A null response becomes an empty list, but it is returned only if the check below finds no
    // error.
    val ret = response ?: emptyList()
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    ret
}
