/*
 * Sends a list of VPConfirmFinalSend entries to the asset service's DoLocationConfirmOffsiteList
 * method and returns the VPAsset list that the server answers with. The work runs on the IO
 * dispatcher. An optional launcher call over plain HTTP comes first, then one HTTPS POST that
 * carries the session and the arguments. Failures are not thrown inside the block but recorded in
 * the shared clientConnInst.lastConnectionError. Only after the block ends is that field checked
 * and turned into a thrown Exception.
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

suspend fun ValuePlusService.doLocationConfirmOffsiteTransferBlock(
    FinalSendList: List<VPConfirmFinalSend>
): List<VPAsset> = withContext(Dispatchers.IO) {

    val finalSendList = JsonArg("SendList", FinalSendList)
    val args = listOf(finalSendList)
    val clientConn = ValuePlusService.clientConnInst
    val assetService = ValuePlusService.assetServiceName
    val method =
        VPServiceMethods.DoLocationConfirmOffsiteList.name
    // The anonymous subclass fixes List<VPAsset> as the target type that Gson decodes the result
    // into, so the elements come back as VPAsset objects.
    val returnType = object : ClientConnection.TypeReference<List<VPAsset>>() {}.type
    val userSession = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName
    // Labelled block: each return@request supplies the value of response, and falling through to
    // the final null means no result.
    val response: List<VPAsset>? = run request@{
        // Have the Houston launcher start the application server first
        if (MyApp.instance.vmUseHouston) {
            // The launcher is reached over plain HTTP on vmHoustonPort and is told which app to
            // start through clientConn.appName.
            val myurl = URL(
                "http://" + hostName + ":"
                        + MyApp.instance.vmHoustonPort
                        + "/DSLaunch/launch?app=" + clientConn.appName
            )
            val conn = myurl.openConnection() as HttpURLConnection
            try {
                conn.readTimeout = 10000
                conn.connectTimeout = 10000
                conn.requestMethod = "POST"
                conn.connect()
                // Set before the body is read so that an error is on record until the launcher
                // answers; it is cleared right after a successful read.
                clientConn.lastConnectionError =
                    "Unknown launcher error. Possible network error"
                val launchResponse = conn.inputStream.bufferedReader().readText()
                clientConn.lastConnectionError = null
                // Any body without the success prefix is stored verbatim as the error and ends the
                // block with null, so the main request is never sent.
                if (!launchResponse.startsWith("Houston Success: ")) {
                    clientConn.lastConnectionError = launchResponse
                    return@request null
                }
            } catch (e: Exception) {
                if (e.message == null) {
                    clientConn.lastConnectionError = "LAUNCH NETWORK ERROR:${e}"
                } else {
                    clientConn.lastConnectionError = "LAUNCH NETWORK ERROR:${e.message}"
                }
                return@request null
            } finally {
                conn.disconnect()
            }
        }
        // Clears any error left by the launcher step or an earlier call; otherwise the check after
        // the block would throw even on success.
        clientConn.lastConnectionError = null
        try {
            val builder: GsonBuilder = GsonBuilder()
            val gson = builder.create()
            var argstr = ""
            val sessionpfx =
                if (userSession != null) {
                    // Writes the cached password into the shared session object itself before that
                    // object is serialised into the payload.
                    userSession.Pwd = "" + MyApp.instance.cachedPwd
                    ",session:${gson.toJson(userSession)}"
                } else ""
            // Joins the arguments as name:json pairs separated by commas; the single argument here
            // gives SendList:[...], and a JSONObject.NULL value is written as NULL.
            for (arg in args) {
                val enc = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                if (argstr.isEmpty()) {
                    argstr += "${arg.argName}:$enc"
                } else
                    argstr += ",${arg.argName}:$enc"
            }
            // Keys are left unquoted, which org.json's lenient parser accepts, e.g.
            // {object:<service>,session:{...},method:DoLocationConfirmOffsiteList,args:{SendList:[...]}}.
            val data =
                "{object:${assetService}${sessionpfx},method:${method},args:{" +
                        "${argstr}}}"
            val js = JSONObject(data)

            var url =
                URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
            val conn = url.openConnection() as HttpsURLConnection
            try {
                conn.readTimeout = 30000
                conn.connectTimeout = 10000
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // clientConn writes the JSON body here, so the method, timeouts and header must
                // already be set.
                clientConn.setPostRequestContent(conn, js)
                conn.connect()
                val wcode = conn.responseCode
                if (wcode == HttpsURLConnection.HTTP_OK) {
                    val ct = conn.contentType
                    // This content type means the server sent an upgrade package instead of data,
                    // and clientConn writes the package out.
                    if (ct == "application/vnd.android.package-archive") {
                        val ins = conn.content as InputStream
                        val uri = clientConn.doWriteAPKUpgradeFile(ins)
                        return@request uri as List<VPAsset>
                    } else {
                        val ins = conn.inputStream
                        val reader = BufferedReader(InputStreamReader(ins, "UTF-8"))
                        val jsonResponse = reader.readText()
                        reader.close()
                        ins.close()

                        // If response properly processed, process and return result
                        val jobj = gson.fromJson(jsonResponse, JsonObject::class.java)
                        // A status of ok with no result key falls through to null with no error
                        // set, so the caller receives an empty list.
                        if (jobj.has("status") && (jobj.get("status").asString == "ok")) {
                            if (jobj.has("result"))
                                // The result element is re-serialised to text and then decoded
                                // with returnType to get typed objects.
                                return@request gson.fromJson<List<VPAsset>>(
                                    gson.toJson(jobj.get("result")),
                                    returnType
                                )
                        } else {
                            // When the status field is absent, get returns null and the raw
                            // response body becomes the message.
                            clientConn.lastConnectionError =
                                "Server error: ${jobj.get("status")?.asString ?: jsonResponse}"
                        }
                    }
                } else if (conn.responseCode == HttpsURLConnection.HTTP_CREATED) {
                    // For 201 it is the reason phrase of the status line, not the body, that is
                    // parsed as the JSON list.
                    return@request gson.fromJson<List<VPAsset>>(conn.responseMessage, returnType)
                } else if (conn.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    return@request gson.fromJson<List<VPAsset>>((conn.content as InputStream).bufferedReader().readText(), returnType)
                } else {
                    if (conn.responseMessage != null) {
                        // Escaped \n sequences in the message are turned into real line breaks.
                        clientConn.lastConnectionError = conn.responseMessage
                        clientConn.lastConnectionError =
                            clientConn.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConn.lastConnectionError =
                            "A network error has occurred. Please try again."
                    }
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any exception ends up here, including malformed JSON, timeouts and connect failures;
            // a message-less exception falls back to its toString.
            if (e.message == null) {
                clientConn.lastConnectionError = "ERROR:${e}"
            } else {
                clientConn.lastConnectionError = "ERROR:${e.message}"
            }
        }
        null
    }
    // A null response becomes an empty list, which is returned only when no error was recorded.
    val vlist = response ?: emptyList()

    // An error takes precedence over any result: whenever lastConnectionError is set, the call
    // throws with that text.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    } else {
        vlist
    }

}
