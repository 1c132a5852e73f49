/*
 * Sends the company-level transfer-send deletion for a list of tracking numbers, and otherwise
 * follows the branch variant step for step on the IO dispatcher. An optional Houston launch call
 * comes first. Then a JSON command carrying the service name, the session with its cached password
 * and the TrackingNoList argument is POSTed over HTTPS. The result is discarded, and success or
 * failure is carried only through the client connection's lastConnectionError. A non-null value is
 * thrown as an exception after the request block ends.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun doDeleteCompanyTransferSendBlock(trackingNoList: List<String>): Unit = withContext(Dispatchers.IO) {
    val clientConnInst = ValuePlusService.clientConnInst
    val method = VPServiceMethods.DoDeleteCompanyTransferSendList.name
    val arglist = listOf(
        JsonArg(
            "TrackingNoList",
            trackingNoList,
        ),
    )
    // Supplies the runtime Type that Gson uses to turn the server result into the list type.
    val typ = DeletedCompanyTransferListTypeReference().type
    val serviceName = ValuePlusService.assetServiceName
    val _session = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName
    // Held outside the try so the finally block can disconnect it, whichever path is taken.
    var conn: HttpsURLConnection? = null

    // The response itself is discarded; only the connection error state is checked afterwards
    run<List<VPTransfer>?> request@{
        // Start the app through the Houston launcher before sending the request
        if (MyApp.instance.vmUseHouston) {
            val packagename = clientConnInst.appName
            val launchAddr = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + packagename)
            val launchConn = launchAddr.openConnection() as HttpURLConnection
            try {
                launchConn.readTimeout = 10000 /* milliseconds */
                launchConn.connectTimeout = 10000 /* milliseconds */
                launchConn.requestMethod = "POST"
                launchConn.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"

                val launchRspMsg = launchConn.inputStream.bufferedReader().readText()

                clientConnInst.lastConnectionError = null
                // A reply without the prefix is stored as the error text, and the HTTPS request is
                // never sent.
                if (!launchRspMsg.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = launchRspMsg
                    return@request null
                }
            } catch ( e: Exception) {
                if (e.message == null) {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
                } else {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                }

                return@request null
            } finally {
                // Runs on every path, including the early returns above, so the launcher
                // connection is always released.
                launchConn.disconnect()
            }
        }
        // Reset so that only failures from this call can trigger the throw at the end.
        clientConnInst.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()
            val jsonCmdStr: String
            val argsStr = StringBuilder("")

            val userStr = if (_session != null) {
                // This mutates the session object itself before serializing it, so the sent
                // session includes the cached password.
                _session.Pwd = MyApp.instance.cachedPwd.toString()
                ",session:" + gson.toJson(_session)
            } else {
                ""
            }
            val cmdStr = "{object:$serviceName$userStr,method:$method,args:{"
            for (a in arglist) {
                // A JSONObject.NULL argument is written as the bare token NULL, not serialized
                // through Gson.
                val argVal = if (a.argVal == JSONObject.NULL) "NULL" else gson.toJson(
                    a.argVal,
                )
                if (argsStr.length == 0) {
                    argsStr.append(a.argName).append(":").append(argVal)
                } else {
                    argsStr.append(",").append(a.argName).append(":").append(argVal)
                }
            }
            jsonCmdStr = cmdStr + argsStr.toString() + "}}"
            // Parsing the hand-built text checks it as JSON before sending; malformed text throws,
            // and the catch below records the error.
            val outData = JSONObject(jsonCmdStr)

            val url = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
            conn = url.openConnection() as HttpsURLConnection
            // The read timeout of 30 seconds is longer than the 10-second connect timeout, which
            // leaves the server time to process the deletion.
            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            clientConnInst.setPostRequestContent(conn, outData)
            conn.connect()
            val rspCode = conn.getResponseCode()
            if (rspCode == HttpsURLConnection.HTTP_OK) {
                if (conn.getContentType() == "application/vnd.android.package-archive") {
                    val apkuri = clientConnInst.doWriteAPKUpgradeFile(conn.content as InputStream)
                    return@request apkuri as List<VPTransfer>
                } else {
                    val inputStream = conn.inputStream
                    // The use block closes the reader, and with it the stream, after the whole
                    // body has been read.
                    val rspstr = inputStream.bufferedReader().use { it.readText() }
                    inputStream.close()
                    val jobj = gson.fromJson(rspstr, JsonObject::class.java)
                    if (jobj.has("status") && (jobj.get("status").asString == "ok")) {
                        if (jobj.has("result")) {
                            // The result element is serialized again and then parsed with typ, to
                            // get the typed list.
                            return@request gson.fromJson(gson.toJson(jobj.get("result")), typ)
                        }
                    } else {
                        // The status string is used when present, otherwise the full response
                        // text.
                        clientConnInst.lastConnectionError = "Server error: " + (jobj.get("status")?.asString ?: rspstr)
                    }
                }
            } else if (conn.getResponseCode() == HttpsURLConnection.HTTP_CREATED) {
                return@request gson.fromJson(conn.responseMessage, typ);
            } else if (conn.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED) {
                return@request gson.fromJson((conn.content as InputStream).bufferedReader().readText(), typ);
            } else {
                if (conn.responseMessage != null) {
                    clientConnInst.lastConnectionError = conn.responseMessage
                    clientConnInst.lastConnectionError =
                        clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    // This fixed message is used only when the server sends no status message.
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } catch (e: Exception) {
            if (e.message == null) {
                clientConnInst.lastConnectionError = "ERROR:" + e
            } else {
                // Exceptions from building, sending or parsing are turned into an ERROR: prefixed
                // message rather than thrown here.
                clientConnInst.lastConnectionError = "ERROR:" + e.message
            }
        } finally {
            conn?.disconnect()
        }
        null
    } ?: emptyList()
    // The error recorded anywhere above is thrown here as a plain Exception carrying that text.
    if (clientConnInst.lastConnectionError != null) {
        throw Exception(clientConnInst.lastConnectionError)
    }
}
