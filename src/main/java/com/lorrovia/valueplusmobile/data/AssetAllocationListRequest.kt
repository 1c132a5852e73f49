/*
 * Fetches the asset allocation list for one tracking number with a single JSON-RPC style POST over
 * HTTPS on the IO dispatcher. When the launcher setting is on, it first asks a launcher over plain
 * HTTP to start the server application. All settings come from MyApp.instance and the shared
 * ValuePlusService.clientConnInst. That object's lastConnectionError field holds every failure
 * from the launch step, the request and the response decoding. Nothing is thrown inside the
 * request block; errors are only recorded there, and the final check turns any recorded error into
 * an Exception, so callers get either a list or a throw.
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
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ValuePlusService.getAssetAllocationListBlock(
    TrackingNo: String
): List<VPAlloc> = withContext(Dispatchers.IO) {
    val args = listOf(
        JsonArg("TrackingNo", TrackingNo)
    )

    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.GetAssetAllocationList.name
    // The anonymous subclass keeps the List<VPAlloc> type argument at runtime, so Gson can build
    // VPAlloc elements rather than generic maps.
    val type = object : ClientConnection.TypeReference<List<VPAlloc>>() {}.type
    val userSession = MyApp.instance.userSession
    val server = MyApp.instance.vmHostName
    val useHouston = MyApp.instance.vmUseHouston

    var value: List<VPAlloc>? = null
    // The label lets a failed launch leave the block with return@request while still reaching the
    // error check after it, with value left null.
    run request@{
        if (useHouston) {
            // Ask the launcher to start the server application first
            val appName = clientConnInst.appName
            val launchConnection = URL("http://${server}:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=${appName}")
                .openConnection() as HttpURLConnection
            var launched = false
            try {
                launchConnection.readTimeout = 10000
                launchConnection.connectTimeout = 10000
                launchConnection.requestMethod = "POST"
                launchConnection.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val launchResponse = launchConnection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                clientConnInst.lastConnectionError = null
                // Only a reply that starts with this exact prefix counts as a launch; any other
                // reply text becomes the error, and the request is skipped.
                if (launchResponse.startsWith("Houston Success: ")) {
                    launched = true
                } else {
                    clientConnInst.lastConnectionError = launchResponse
                }
            } catch (ex: Exception) {
                if (ex.message == null)
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.toString()
                else
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
            } finally {
                launchConnection.disconnect()
            }
            if (!launched)
                return@request
        }
        // The error field is shared across calls, so it is cleared here; a message left from an
        // earlier call would otherwise make the final check throw even after a good response.
        clientConnInst.lastConnectionError = null
        try {
            val gson: Gson = GsonBuilder().create()
            // Create JSONObject here
            var sessionString = ""
            if (userSession != null) {
                // Writes the cached password into the session object, so the serialized session
                // sent below carries it.
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                sessionString = ",session:" + gson.toJson(userSession)
            }
            // Keys and the service and method names are left unquoted, which org.json's lenient
            // parser accepts. For example, tracking number A1 with no session gives
            // {object:<service>,method:GetAssetAllocationList,args:{TrackingNo:"A1"}}.
            var jsonRpcString = "{object:$serviceName$sessionString,method:$methodName,args:{"
            var argsString = ""
            for (arg in args) {
                var argValString: String
                // JSONObject.NULL is written as the bare token NULL, which org.json reads back as
                // JSON null; the String tracking number here is always quoted by Gson.
                if (arg.argVal == JSONObject.NULL) {
                    argValString = "NULL"
                } else {
                    argValString = gson.toJson(arg.argVal)
                }
                if (argsString.length == 0) {
                    argsString += "${arg.argName}:" + argValString
                } else {
                    argsString += ",${arg.argName}:" + argValString
                }
            }
            jsonRpcString += argsString + "}}"
            // Parsing the hand-built string checks it and yields the object that is posted; a
            // malformed string throws and is reported through the catch below.
            val jsonObject = JSONObject(jsonRpcString)
            val url = URL("https://${server}:${MyApp.instance.vmHostPort}")
            val urlConnection = url.openConnection() as HttpsURLConnection
            try {
                urlConnection.readTimeout = 30000
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is handed to the shared connection helper before connect is called.
                clientConnInst.setPostRequestContent(
                    urlConnection,
                    jsonObject
                )
                urlConnection.connect()

                urlConnection.let { conn ->
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        if (conn.contentType == "application/vnd.android.package-archive") {
                            value = clientConnInst.doWriteAPKUpgradeFile(conn.getContent() as InputStream) as List<VPAlloc>
                        } else {
                            val ins = conn.inputStream
                            val reader = BufferedReader(InputStreamReader(ins, "UTF-8"))
                            var jsonString = reader.readText()
                            reader.close()
                            ins.close()
                            val jsonObj = gson.fromJson(jsonString, JsonObject::class.java)
                            // A reply counts only when status is exactly "ok"; an ok reply without
                            // a result leaves value null, which becomes an empty list below.
                            if (jsonObj.has("status") && (jsonObj.get("status").asString == "ok")) {
                                if (jsonObj.has("result")) {
                                    value = gson.fromJson(
                                        gson.toJson(jsonObj.get("result")),
                                        type
                                    )
                                }
                            } else {
                                // When status is missing, get returns null and the whole raw body
                                // is shown instead.
                                clientConnInst.lastConnectionError = "Server error: " + (jsonObj.get("status")?.asString ?: jsonString)
                            }
                        }
                    } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                        value = gson.fromJson(conn.responseMessage, type)
                    } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        value = gson.fromJson((conn.getContent() as InputStream).bufferedReader().readText(), type)
                    } else {
                        if (conn.responseMessage != null) {
                            clientConnInst.lastConnectionError = conn.responseMessage
                            // Turns literal backslash-n sequences in the status message into real
                            // line breaks for display.
                            clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n","\n")
                        } else {
                            clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    }
                }
            } finally {
                urlConnection.disconnect()
            }
        } catch (ex: Exception) {
            // Any failure here, whether in JSON building, the network or decoding, drops a partial
            // result and records the message, using the exception's text when it has no message.
            value = null
            if (ex.message == null)
                clientConnInst.lastConnectionError = "ERROR:" + ex.toString()
            else
                clientConnInst.lastConnectionError = "ERROR:" + ex.message
        }
    }

    // A null value becomes an empty list, but the check below still throws when an error was
    // recorded, so an empty list that is returned means no error was recorded.
    val result = value ?: emptyList()
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    result
}
