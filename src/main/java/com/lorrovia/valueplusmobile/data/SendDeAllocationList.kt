/*
 * Sends a batch of asset de-allocation records to the remote asset service and returns the
 * allocation list the server replies with. It may first POST to a launcher URL over plain HTTP,
 * and a launcher failure stops the main request. The main request is one HTTPS POST of a JSON body
 * naming the service, method, session and arguments. Failures are collected in the shared
 * clientConnInst.lastConnectionError, which the function clears, fills and finally turns into an
 * Exception; otherwise it returns the parsed list or an empty one.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.Gson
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
 * Blocking network work is moved to Dispatchers.IO. The caller gets a non-null list or an
 * exception, never a null.
 */
suspend fun doDeAllocateAssetListBlock(AllocationList: List<VPTranDeAlloc>): List<VPAlloc> = withContext(Dispatchers.IO) {
    val args = listOf(JsonArg("DeAllocationList", AllocationList))
    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.DoAssetDeAllocateList.name
    // Gives Gson the full generic type List<VPAlloc> for decoding the "result" element.
    val type = object : ClientConnection.TypeReference<List<VPAlloc>>() {}.type

    var retval: List<VPAlloc>? = null
    val userSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName
    val useHouston: Boolean = MyApp.instance.vmUseHouston
    var houstonFailure = false

    // A launcher error here sets houstonFailure, which skips the main request and leaves the error
    // to be thrown at the end.
    if (useHouston) {
        val url = URL("http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnInst.appName)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.readTimeout = 10000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.connect()
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val responseMessage = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).readText()
            clientConnInst.lastConnectionError = null
            // Anything not beginning with "Houston Success: " counts as a launcher failure, and
            // the body itself becomes the error text.
            if (!responseMessage.startsWith("Houston Success: ")) {
                houstonFailure = true
                clientConnInst.lastConnectionError = responseMessage
            }
        } catch (e: Exception) {
            houstonFailure = true
            if (e.message == null)
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
            else
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
        } finally {
            conn.disconnect()
        }
    }

    if (!houstonFailure) {

        // Must be reset before the main request, since any stale value would make this call throw
        // even on success.
        clientConnInst.lastConnectionError = null

        val gson: Gson = GsonBuilder().create()
        var responseCode = 0
        var conn: HttpsURLConnection?=null
        var thrown: Throwable? = null
        try {
            var jsonPost = ""
            if (userSession != null) {
                // Writes the cached password into the session shared through MyApp before
                // serializing it into the request.
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                jsonPost = ",session:" + gson.toJson(userSession)
            }
            // With one argument, the assembled text looks like
            // {object:svc,session:{...},method:M,args:{DeAllocationList:[...]}}.
            jsonPost = "{object:" + serviceName + jsonPost + ",method:" + methodName + ",args:{"
            var args2: String = ""
            for (arg in args) {
                val value: String
                value = if (arg.argVal == JSONObject.NULL)
                    "NULL"
                else
                    gson.toJson(arg.argVal)
                // The first argument gets no leading comma, and each later one is prefixed with
                // one.
                if (args2.length == 0)
                    args2 = args2 + arg.argName + ":" + value
                else
                    args2 = args2 + "," + arg.argName + ":" + value
            }
            jsonPost += "$args2}}"
            // Parsing to JSONObject checks the hand-built text, and a parse failure is captured as
            // thrown.
            val jsonObject = JSONObject(jsonPost)

            val urlString = "https://" + vmHostName + ":" + MyApp.instance.vmHostPort
            val url = URL(urlString)
            conn = url.openConnection() as HttpsURLConnection
            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            clientConnInst.setPostRequestContent(conn, jsonObject)
            conn.connect()  // Open connection and post jsonObject
            responseCode = conn.responseCode  // Blocks till response or timeout
        } catch (e: Throwable) {
            thrown = e
        }

        // The response is only read when the request went through
        if (thrown == null) {
            try {
                // A 200 reply needs "status" equal to "ok". A missing "result" leaves retval null,
                // and it becomes an empty list below.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    val contType = conn!!.contentType
                    // An APK content type is passed to doWriteAPKUpgradeFile, and that return
                    // value is cast to the allocation list.
                    if (contType == "application/vnd.android.package-archive") {
                        val bytesResp = conn.content as InputStream
                        retval = clientConnInst.doWriteAPKUpgradeFile(bytesResp) as List<VPAlloc>
                    } else {
                        val inputStream = conn.inputStream
                        val bufferedReader = BufferedReader(
                            InputStreamReader(
                                inputStream, "UTF-8"
                            )
                        )
                        val response = bufferedReader.readText()
                        bufferedReader.close()
                        inputStream.close()
                        val jsonResultObj = gson.fromJson(response, JsonObject::class.java)
                        if (jsonResultObj.has("status") && (jsonResultObj.get("status").asString == "ok")) {
                            if (jsonResultObj.has("result")) {
                                retval = gson.fromJson(
                                    gson.toJson(jsonResultObj.get("result")),
                                    type
                                )
                            }
                        } else {
                            // When "status" is absent the whole body is reported, e.g. a body
                            // {"x":1} gives Server error: {"x":1}.
                            val err = jsonResultObj.get("status")?.asString ?: response
                            clientConnInst.lastConnectionError = "Server error: $err"
                        }
                    }
                } else if (conn!!.responseCode == HttpsURLConnection.HTTP_CREATED) {
                    // For 201 the reason phrase is decoded, and for 202 the body stream.
                    retval = gson.fromJson(conn.responseMessage, type)
                } else if (conn.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    retval = gson.fromJson((conn.content as InputStream).bufferedReader().readText(), type)
                } else {
                    // For any other code, the reason phrase becomes the error, with the
                    // two-character sequence backslash-n expanded to newlines. Without a phrase, a
                    // generic network message is used.
                    if (conn.responseMessage != null) {
                        clientConnInst.lastConnectionError = conn.responseMessage
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } catch (e: Throwable) {
                thrown = e
            }
        }

        // Make sure we close connection resources no matter what
        try {
            // Disconnect always happens here. The stored throwable is then rethrown only so the
            // catch can format it as "ERROR:" and clear retval.
            conn?.disconnect();
            if (thrown != null)
                throw thrown
        } catch (e: Exception) {
            if (e.message == null) {
                clientConnInst.lastConnectionError = "ERROR:" + e
                retval = null
            } else {
                clientConnInst.lastConnectionError = "ERROR:" + e.message
                retval = null
            }
        }
    }
    // An absent result is returned as an empty list rather than null.
    if (retval == null)
        retval = listOf<VPAlloc>()

    // Any error recorded in any stage is raised here, so the empty-list return only happens when
    // no error was set.
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)

    retval
}
