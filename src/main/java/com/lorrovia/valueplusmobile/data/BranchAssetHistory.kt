/*
 * Calls the server's GetBranchAssetHistory method for one asset and tracking number on the IO
 * dispatcher and returns the decoded list. When the launcher option is on, it first posts a launch
 * request and continues only if the reply starts with the success prefix. It then builds a JSON
 * request from the object name, the optional session and the arguments, posts it over HTTPS and
 * decodes the response by status code. Failures at every stage are written to the shared
 * clientConnInst.lastConnectionError, and a non-null value there at the end is thrown instead of
 * returning a list.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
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

suspend fun getBranchAssetHistoryBlock(AssetNo: String?, TrackingNo: String?): List<VPAssetHistory> =
    withContext(Dispatchers.IO) {

    val lArgs: MutableList<JsonArg> = mutableListOf()
    // A null argument is stored as JSONObject.NULL so the request builder writes the bare word
    // NULL instead of a Gson-serialized value.
    lArgs += JsonArg("AssetNo", AssetNo ?: JSONObject.NULL)
    lArgs += JsonArg("TrackingNo", TrackingNo ?: JSONObject.NULL)

    val clientConnInst = ValuePlusService.clientConnInst
    val lObjectName = ValuePlusService.assetServiceName // Class name
    val lMethodName = VPServiceMethods.GetBranchAssetHistory.name // Method name
    // The anonymous subclass keeps the full generic type List<VPAssetHistory> available at
    // runtime, so Gson builds typed elements rather than plain maps.
    val lType = object : ClientConnection.TypeReference<List<VPAssetHistory>>() { } // Return data structure
        .type
    val lUserSession = MyApp.instance.userSession
    val lHostName = MyApp.instance.vmHostName

    var lResult: List<VPAssetHistory>? = null
    var lLaunched = true

    // Ask the launcher to start the server application first
    if (MyApp.instance.vmUseHouston) {
        // While the launcher is in use, the main request runs only if the launcher confirms
        // success.
        lLaunched = false
        val lLaunchUrl = "http://" + lHostName + ":" + MyApp.instance.vmHoustonPort +
            "/DSLaunch/launch?app=" + clientConnInst.appName
        val lLaunchConnection = URL(lLaunchUrl).openConnection() as HttpURLConnection
        try {
            lLaunchConnection.readTimeout = 10000
            lLaunchConnection.connectTimeout = 10000
            lLaunchConnection.requestMethod = "POST"
            lLaunchConnection.connect()
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val lLaunchResponse = lLaunchConnection.inputStream.bufferedReader(Charsets.UTF_8).readText()
            clientConnInst.lastConnectionError = null
            // Any other reply text is kept as the error and is thrown at the end, because
            // lLaunched stays false.
            if (lLaunchResponse.startsWith("Houston Success: ")) {
                lLaunched = true
            } else {
                clientConnInst.lastConnectionError = lLaunchResponse
            }
        } catch (e: Exception) {
            clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + (e.message ?: e.toString())
        } finally {
            lLaunchConnection.disconnect()
        }
    }

    if (lLaunched) {
        // This clears any earlier error, so the final check sees only failures from this request.
        clientConnInst.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()

            var lArgsText = ""
            val lSessionText = if (lUserSession != null) {
                // The cached password is written into the session object itself before it is
                // serialized into the request.
                lUserSession.Pwd = MyApp.instance.cachedPwd.toString()
                ",session:" + gson.toJson(lUserSession)
            } else {
                ""
            }
            // Keys are unquoted, and the lenient JSONObject parser accepts that, for example
            // AssetNo "A1" and a null TrackingNo give args:{AssetNo:"A1",TrackingNo:NULL}, with
            // NULL read as JSONObject.NULL.
            val lRequestHead = "{object:" + lObjectName + lSessionText + ",method:" + lMethodName + ",args:{"
            for (lArg in lArgs) {
                val lValue = if (lArg.argVal == JSONObject.NULL) "NULL" else gson.toJson(lArg.argVal)
                // A comma is added only between arguments, never before the first one.
                lArgsText = if (lArgsText.isEmpty()) {
                    lArgsText + lArg.argName + ":" + lValue
                } else {
                    lArgsText + "," + lArg.argName + ":" + lValue
                }
            }
            val lRequest = JSONObject(lRequestHead + lArgsText + "}}")

            val lConnection = URL("https://" + lHostName + ":" + MyApp.instance.vmHostPort)
                .openConnection() as HttpsURLConnection
            try {
                lConnection.readTimeout = 30000
                lConnection.connectTimeout = 10000
                lConnection.requestMethod = "POST"
                lConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                clientConnInst.setPostRequestContent(lConnection, lRequest)
                lConnection.connect()
                val lResponseCode = lConnection.responseCode

                if (lResponseCode == HttpURLConnection.HTTP_OK) {
                    // For this content type the result is whatever doWriteAPKUpgradeFile returns,
                    // cast to the list type.
                    if (lConnection.contentType == "application/vnd.android.package-archive") {
                        // The server sent an application upgrade instead of data
                        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                        lResult = clientConnInst.doWriteAPKUpgradeFile(lConnection.content as InputStream)
                            as List<VPAssetHistory>
                    } else {
                        val lInputStream = lConnection.inputStream
                        val lReader = BufferedReader(InputStreamReader(lInputStream, "UTF-8"))
                        val lResponseText = lReader.readText()
                        lReader.close()
                        lInputStream.close()
                        val lResponse = gson.fromJson(lResponseText, JsonObject::class.java)
                        // A result is set only when status is "ok" and a result field exists. An
                        // "ok" reply without a result leaves lResult null, which becomes an empty
                        // list with no error.
                        if (lResponse.has("status") && (lResponse.get("status").asString == "ok")) {
                            if (lResponse.has("result")) {
                                lResult = gson.fromJson<List<VPAssetHistory>>(
                                    gson.toJson(lResponse.get("result")), lType)
                            }
                        } else {
                            // If there is no status field, get returns null and the raw response
                            // text becomes the error.
                            clientConnInst.lastConnectionError =
                                "Server error: " + (lResponse.get("status")?.asString ?: lResponseText)
                        }
                    }
                } else if (lConnection.responseCode == HttpURLConnection.HTTP_CREATED) {
                    // For 201 the HTTP status message, not the body, is parsed as the JSON list.
                    lResult = gson.fromJson<List<VPAssetHistory>>(lConnection.responseMessage, lType)
                } else if (lConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    lResult = gson.fromJson<List<VPAssetHistory>>((lConnection.content as InputStream).bufferedReader().readText(), lType)
                } else if (lConnection.responseMessage != null) {
                    // Literal backslash-n sequences in the server message are turned into real
                    // line breaks.
                    clientConnInst.lastConnectionError = lConnection.responseMessage
                    clientConnInst.lastConnectionError =
                        clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            } finally {
                lConnection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON or a failed cast, discards a partial result
            // and records its message.
            lResult = null
            clientConnInst.lastConnectionError = "ERROR:" + (e.message ?: e.toString())
        }
    }

    // A null result with no error becomes an empty list.
    val lList = lResult ?: emptyList()

    // A recorded error from the launcher or the request always wins over a result, so the list is
    // returned only when no error is set.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(
            ValuePlusService.clientConnInst.lastConnectionError
        )
    }

    lList

}
