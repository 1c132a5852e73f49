/*
 * Asks the asset service for the images matching a VPJSONImage query and returns them as a list,
 * with the blocking I/O moved onto the IO dispatcher. When Houston is enabled, a launch request
 * gates the service call on a reply that begins with the success prefix. The request is a POSTed
 * JSON envelope of object, session, method and args, and the reply is read through its status and
 * result fields. Errors are not thrown where they happen. They are stored in the client's
 * lastConnectionError and thrown once, after all connections are closed.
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
 * Returns the decoded image list, an empty list when the service sent no result, or throws with
 * the stored error text.
 */
suspend fun GetAssetImageListBlock(JSONImage: VPJSONImage): List<VPJSONImage> {
    val args = listOf(JsonArg("JSONImage",JSONImage))
    return withContext(Dispatchers.IO) {
        val client = ValuePlusService.clientConnInst
        val serviceName = ValuePlusService.assetServiceName
        val serviceMethod = VPServiceMethods.JSONGetAssetImageList.name
        val type = AssetImageListTypeReference().type
        val session = MyApp.instance.userSession
        var response: List<VPJSONImage>? = null
        var hostName = MyApp.instance.vmHostName
        var launched = true

        // The Houston launcher has to start the server app before it can be called
        if (MyApp.instance.vmUseHouston) {
            // The launcher uses plain HTTP and its own port, and receives the client's app name as
            // the app query parameter.
            val con = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + client.appName).openConnection() as HttpURLConnection

            try {
                con.readTimeout = 10000
                con.connectTimeout = 10000
                con.requestMethod = "POST"
                con.connect()
                client.lastConnectionError = "Unknown launcher error. Possible network error"
                val readStr: String = con.inputStream.bufferedReader().readText()
                client.lastConnectionError = null
                if (!readStr.startsWith("Houston Success: ")) {
                    client.lastConnectionError = readStr
                    // A launcher reply lacking the success prefix is kept as the error text, and
                    // the service request is skipped.
                    launched = false
                }
            } catch (e: Exception) {
                if (e.message == null)
                    client.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
                else
                    client.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message

                launched = false
            } finally {
                con.disconnect()
            }
        }

        if (launched) {
            // Reset here because the field is shared across calls, and the closing check would
            // otherwise rethrow an old failure.
            client.lastConnectionError = null
            try {
                val gson = GsonBuilder().create()
                var i = 0
                var json: String = ""
                var jso: JSONObject

                if (session != null) {
                    // Sets the session password from the cached value, mutating the shared session
                    // before serializing it.
                    session.Pwd = MyApp.instance.cachedPwd.toString()
                    json += ",session:" + gson.toJson(session)
                }
                // Because the session fragment begins with a comma, it is spliced in after the
                // object name, e.g.
                // {object:<service>,session:{...},method:JSONGetAssetImageList,args:{JSONImage:{...}}}
                // once closed below. org.json tolerates the unquoted keys.
                json = "{object:" + serviceName + json + ",method:" + serviceMethod + ",args:{"
                for (arg in args) {
                    var argVal = ""
                    if (arg.argVal == JSONObject.NULL)
                        argVal = "NULL"
                    else
                        argVal = gson.toJson(arg.argVal)

                    // The counter i puts a comma before every argument after the first; with the
                    // single argument here, none is added.
                    if (i == 0)
                        json += arg.argName + ":" + argVal
                    else
                        json += "," + arg.argName + ":" + argVal

                    i++
                }
                json += "}}"
                jso = JSONObject(json)

                var url: URL? = null
                var conn: HttpsURLConnection? = null
                url = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
                conn = url.openConnection() as HttpsURLConnection
                try {
                    try {
                        conn.readTimeout = 30000
                        conn.connectTimeout = 10000
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        client.setPostRequestContent(conn, jso)

                        conn.connect()

                        val responseCode = conn.responseCode

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            // An Android package body is passed to the client's upgrade writer
                            // rather than decoded as JSON.
                            if (conn.contentType == "application/vnd.android.package-archive") {
                                response = client.doWriteAPKUpgradeFile(conn.content as InputStream) as List<VPJSONImage>
                            } else {
                                val inputStream = conn.inputStream
                                val reader = BufferedReader(
                                    InputStreamReader(inputStream, "UTF-8")
                                )
                                val responseText = reader.readText()
                                reader.close()
                                inputStream.close()
                                val node = gson.fromJson(responseText, JsonObject::class.java)
                                // Success requires a status field whose string is exactly ok;
                                // anything else, or no status at all, is treated as a server
                                // error.
                                val status = node.has("status") && (node.get("status").asString == "ok")

                                if (status) {
                                    if (node.has("result")) {
                                        val result = gson.toJson(node.get("result"))
                                        // Only the result subtree is re-serialized and decoded
                                        // with the list type, e.g. {"status":"ok","result":[...]}
                                        // yields the list inside result.
                                        response = gson.fromJson(result, type)
                                    }
                                } else {
                                    // When status is missing, get returns null and the raw reply
                                    // text becomes the message.
                                    client.lastConnectionError = "Server error: " + (node.get("status")?.asString ?: responseText)
                                }
                            }
                        } else if (conn.responseCode == HttpsURLConnection.HTTP_CREATED) {
                            response = gson.fromJson(conn.responseMessage, type)
                        } else if (conn.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                            // A 202 reply is decoded straight from the body, with no status and
                            // result wrapper.
                            response = gson.fromJson((conn.content as InputStream).bufferedReader().readText(), type)
                        } else {
                            // Any other code uses the HTTP reason phrase as the error, or a
                            // generic message if there is none.
                            if (conn.responseMessage != null) {
                                client.lastConnectionError = conn.responseMessage
                                client.lastConnectionError = client.lastConnectionError!!.replace("\\n", "\n")
                            }
                            else
                                client.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    }
                    finally {
                        conn.disconnect()
                    }
                }
                catch (e1: Exception) {
                    if (e1.message == null)
                        client.lastConnectionError = "ERROR:" + e1
                    else
                        client.lastConnectionError = "ERROR:" + e1.message
                    response = null
                }
            }
            catch (e: Exception) {
                if (e.message == null)
                    client.lastConnectionError = "ERROR:" + e
                else
                    client.lastConnectionError = "ERROR:" + e.message
                response = null
            }
        }

        // A null response without a recorded error becomes an empty list instead of null.
        val imageList = response ?: emptyList()
        if (ValuePlusService.clientConnInst.lastConnectionError != null) {
            throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
        }
        imageList
    }
}
