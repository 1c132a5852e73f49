/*
 * Fetches the list of company transfers sent from the ValueMobile server, narrowed by an optional
 * destination company name, and returns it as VPTransfer objects. When MyApp.instance.vmUseHouston
 * is true, an HTTP POST to the launcher must answer with a success prefix before the HTTPS POST
 * carrying the JSON request is made. Neither stage throws: each failure only sets the shared
 * clientConnection.lastConnectionError. The function clears that field before the main request and
 * throws an Exception holding it at the end; otherwise it returns the list, or an empty one.
 */
package com.lorrovia.valueplusmobile.data

import android.net.Uri
import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.UserSession
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * A null dstCompanyName is sent as an empty string rather than left out. The blocking network
 * calls run in whatever coroutine context calls this function.
 */
internal suspend fun getCompanyTransferSendListBlock(dstCompanyName: String?): List<VPTransfer> {
    val sm: VPServiceMethods = VPServiceMethods.GetCompanyTransferSendList
    // Gives Gson the complete List<VPTransfer> type so result elements become VPTransfer objects.
    val typ: Type = CompanyTransferSendListType().type
    val adminService: String = ValuePlusService.assetServiceName
    // Example: dstCompanyName X produces args:{DstCompanyName:"X"}, and null produces
    // args:{DstCompanyName:""}.
    val args: List<JsonArg> = listOf(
        JsonArg("DstCompanyName", dstCompanyName ?: ""),
    )
    // Its lastConnectionError is the single channel for every failure below and decides at the end
    // whether to throw.
    val clientConnection: ClientConnection = ValuePlusService.clientConnInst

    val loginKey: UserSession? = MyApp.instance.userSession
    val vmHostName: String? = MyApp.instance.vmHostName

    // Either the parsed list, or null for a failure or an ok reply that has no result.
    val houstonResponse: List<VPTransfer>? = run {
        // Execution: HOUSTON
        if (MyApp.instance.vmUseHouston) {
            // Launch the application
            val houConnection: HttpURLConnection =
                URL("http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnection.appName).openConnection() as HttpURLConnection

            // Becomes false on a non-success reply or an exception, which stops the block before
            // the server request.
            var doLaunch = true
            try {
                houConnection.readTimeout = 10000
                houConnection.connectTimeout = 10000
                houConnection.requestMethod = "POST"
                // The launcher POST has 10-second connect and read limits.
                houConnection.connect()

                // Stays only until the reply is read: then it is cleared or replaced by the reply
                // text, and an exception replaces it in the catch.
                clientConnection.lastConnectionError = "Unknown launcher error. Possible network error"

                val msg: String =
                    houConnection.inputStream.bufferedReader().readText()

                clientConnection.lastConnectionError = null
                // The launch counts only if the reply starts exactly with Houston Success:; any
                // other reply text is kept as the error.
                if (!msg.startsWith("Houston Success: ")) {
                    clientConnection.lastConnectionError = msg
                    doLaunch = false
                }
            } catch (e: Exception) {
                // When the exception has no message, its own text, including the class name,
                // follows the prefix.
                if (e.message == null) {
                    clientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
                } else {
                    clientConnection.lastConnectionError =
                        "LAUNCH NETWORK ERROR:" + e.message
                }
                doLaunch = false
            } finally {
                // Releases the launcher connection on every outcome before the server request
                // starts.
                houConnection.disconnect()
            }

            if (doLaunch == false) {
                // The error is already recorded, so the function will throw it.
                return@run null
            }
        }

        // Drops any message left on the shared connection by an earlier call, so a stale error
        // cannot turn a successful reply into an exception.
        clientConnection.lastConnectionError = null
        run {
            try {
                // Prepare to send the JSONObject
                val gson = GsonBuilder().create()
                var newSession = ""
                val jsonSession: String
                if (loginKey != null) {
                    // Puts the cached password on the shared session object before serializing it,
                    // so MyApp.instance.userSession itself keeps that value.
                    loginKey.Pwd = MyApp.instance.cachedPwd.toString()
                    jsonSession = gson.toJson(loginKey)
                    // Adds the session as an extra key; it is absent when loginKey is null.
                    newSession = ",session:" + jsonSession
                }

                val jsonOuter: String
                val jsonInner = StringBuilder()

                // Produces, for example,
                // {object:<service>,session:{...},method:GetCompanyTransferSendList,args:{DstCompanyName:"X"}}
                // once the args and closing braces are added; JSONObject accepts the unquoted
                // keys.
                jsonOuter = "{object:" + adminService + newSession + ",method:" +
                        sm.name + ",args:{"

                for (arg: JsonArg in args) {
                    // The bare token NULL stands for JSONObject.NULL; other values are
                    // Gson-encoded, which quotes strings.
                    val outputA: String =
                        if (arg.argVal == JSONObject.NULL) {
                            "NULL"
                        } else {
                            gson.toJson(arg.argVal)
                        }

                    // The separator comma is added only from the second argument on.
                    if (jsonInner.isEmpty()) {
                        jsonInner.append(arg.argName).append(":").append(outputA)
                    } else {
                        jsonInner.append(",").append(arg.argName).append(":")
                            .append(outputA)
                    }
                }

                val jsonRequest: String = jsonOuter + jsonInner.toString() + "}}"
                // Parsing rejects a malformed request with an exception, which is stored as ERROR:
                // plus its message.
                val jsonObjOut: JSONObject = JSONObject(jsonRequest)

                // Create the URL for the connection
                val urlString: String =
                    "https://" + vmHostName + ":" + MyApp.instance.vmHostPort
                // The POST goes to the root of the host and port.
                val url: URL = URL(urlString)

                // Open a connection
                val connection: HttpsURLConnection =
                    url.openConnection() as HttpsURLConnection
                try {
                    // Up to 30 seconds for reads and 10 for connecting.
                    connection.readTimeout = 30000
                    connection.connectTimeout = 10000
                    connection.requestMethod = "POST"
                    // All settings precede the body, because HttpURLConnection rejects them after
                    // it connects.
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8"
                    )
                    clientConnection.setPostRequestContent(connection, jsonObjOut)

                    // Connect to the ValueMobile server
                    connection.connect()

                    // HTTP codes 200, 201 and 202 return a result; any other code is an error
                    val code: Int = connection.responseCode
                    // The code from the first call is reused by the later getResponseCode calls
                    // without another request.
                    if (code == HttpsURLConnection.HTTP_OK) {

                        // CASE 200: an APK upgrade file or a JSON response
                        if (connection.contentType == "application/vnd.android.package-archive") {
                            // An Android package reply is written out by clientConnection as an
                            // upgrade file instead of being parsed.
                            val intUri: Uri? =
                                clientConnection.doWriteAPKUpgradeFile(connection.content as InputStream)
                            return@run intUri as List<VPTransfer>
                        } else {
                            val stream: InputStream = connection.inputStream

                            // The reply body is read whole as UTF-8 text.
                            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
                            val result: String = reader.readText()
                            reader.close()
                            stream.close()

                            val json: JsonObject =
                                gson.fromJson<JsonObject>(result, JsonObject::class.java)
                            // A missing or non-ok status is an error; status ok without result
                            // returns nothing and raises no error, which the caller sees as an
                            // empty list.
                            if (json.has("status") && (json.get("status")
                                    .getAsString() == "ok")
                            ) {
                                if (json.has("result")) {
                                    // The result element is serialized again and parsed with typ
                                    // to build typed VPTransfer objects.
                                    return@run gson.fromJson<List<VPTransfer>>(
                                        gson.toJson(json.get("result")),
                                        typ
                                    )
                                }
                            } else {
                                // Falls back to the raw body when there is no status;
                                // {"status":"denied"} gives Server error: denied.
                                clientConnection.lastConnectionError =
                                    "Server error: " + (json.get("status")?.getAsString() ?: result)
                            }
                        }

                    } else if (connection.getResponseCode() == HttpsURLConnection.HTTP_CREATED) {

                        // CASE 201: Return the list the server response message holds
                        return@run gson.fromJson<List<VPTransfer>>(connection.responseMessage, typ)
                    } else if (connection.getResponseCode() == HttpsURLConnection.HTTP_ACCEPTED) {

                        // CASE 202: Return the list the connection content holds
                        return@run gson.fromJson<List<VPTransfer>>((connection.getContent() as InputStream).bufferedReader().readText(), typ)
                    } else {
                        // Handle all other connection issues
                        if (connection.getResponseMessage() != null) {
                            clientConnection.lastConnectionError =
                                connection.responseMessage
                            // Each escaped newline, a backslash followed by n, becomes a real line
                            // break in the stored message.
                            clientConnection.lastConnectionError =
                                clientConnection.lastConnectionError!!.replace(
                                    "\\n",
                                    "\n"
                                )

                        } else {
                            // Fallback text when the response has no reason phrase.
                            clientConnection.lastConnectionError =
                                "A network error has occurred. Please try again."
                        }
                    }

                } finally {
                    // Runs even when a list is returned above, so the connection is always
                    // released.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Catches failures from request building through parsing and stores them with the
                // ERROR: prefix, using the exception text when there is no message.
                if (e.message == null) {
                    clientConnection.lastConnectionError = "ERROR:"+e
                } else {
                    clientConnection.lastConnectionError = "ERROR:"+e.message
                }
            }
            // Covers every path that produced no list.
            null
        }
    }

    // The function returns an empty list, never null, when nothing was parsed.
    val resultList: List<VPTransfer> = houstonResponse ?: emptyList()
    // The same object as clientConnection; any recorded message is thrown in place of the list.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    return resultList
}
