/*
 * Logs the current user out of the ValueMobile server and then clears the session held by MyApp.
 * It works the same way as doLogin: an optional Houston launcher POST comes first, then an HTTPS
 * POST of a JSON request that names the service, the DoLogout method and a UserLogin argument. The
 * reply's result is parsed but has no effect. The outcome is judged only by
 * ClientConnection.lastConnectionError, and if that is set the error is thrown after the session
 * has been cleared.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Throws(Exception::class)
suspend fun doLogout() {
    // The network calls block, so the whole body runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val instance = MyApp.instance
        val args = java.util.ArrayList<JsonArg>()
        // If no user is logged in, the !! here throws before any request is sent, and the session
        // is not touched.
        args.add(
                JsonArg(
                        "UserLogin",
                        instance.userSession!!
                )
        )
        val objectName = ValueMobileService.serviceName
        var methodName: String = "DoLogout"
        // Unlike login, the result is read as Any, because logout returns no value the caller
        // uses.
        val resultType = object : ClientConnection.TypeReference<Any>() {
        }.type
        val lUserSession = instance.userSession
        val hostname: String = instance.vmHostName

        run jsonRequest@{
            // In Houston mode the launcher must accept the app first. Returning from jsonRequest
            // skips the HTTPS call, but the code still goes on to clear the session below.
            if (instance.vmUseHouston) {
                // send launcher request as a POST and wait for response
                val appName: String = ClientConnection.appName
                val launchStr =
                        ("http://" + hostname + ":" + instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
                val rurl = URL(launchStr)
                val lrc = rurl.openConnection() as HttpURLConnection
                try {
                    lrc.readTimeout = 10000 //milliseconds
                    lrc.connectTimeout = 10000 //milliseconds
                    lrc.requestMethod = "POST"
                    lrc.connect()
                    ClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
                    val lIn = lrc.inputStream
                    val resultRDR = java.io.BufferedReader(
                            java.io.InputStreamReader(
                                    lIn, kotlin.text.Charsets.UTF_8
                            )
                    )
                    val resultStr: String = resultRDR.readText()
                    ClientConnection.lastConnectionError = null
                    // A launcher reply without the "Houston Success: " prefix is kept as the error
                    // text, word for word.
                    if (!resultStr.startsWith("Houston Success: ")) {
                        ClientConnection.lastConnectionError = resultStr
                        return@jsonRequest
                    }
                } catch (e: Exception) {
                    if (e.message == null) {
                        ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:$e"
                    } else {
                        ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                    }
                    return@jsonRequest
                } finally {
                    lrc.disconnect()
                }
            }

            // first the standard JSON block is built
            ClientConnection.lastConnectionError = null
            try {
                val gson = GsonBuilder().create()
                var sessionStr = ""
                // lUserSession is the same object that was added as the UserLogin argument.
                // Setting Pwd here therefore also changes the argument that is serialized in the
                // loop below.
                if (lUserSession != null) {
                    lUserSession.Pwd = instance.cachedPwd.toString()
                    sessionStr = ",session:" + gson.toJson(lUserSession)
                }
                // For example: {object:Svc,session:{...},method:DoLogout,args:{UserLogin:{...}}}.
                // JSONObject parses the unquoted keys, and a parse failure is handled by the outer
                // catch.
                val jsonText = "{object:$objectName$sessionStr,method:$methodName,args:{"
                var argStr = ""
                for (arg in args) {
                    // A JSONObject.NULL argument is written as the literal NULL.
                    val value = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                    argStr = if (argStr.isEmpty()) argStr + arg.argName + ":" + value
                    else "$argStr,${arg.argName}:$value"
                }
                val strJson = jsonText + argStr + "}}"
                var holder: Any?
                val inUrl: URL
                val jsonObj = JSONObject(strJson)
                val inUrlStr = "https://$hostname:${instance.vmHostPort}"
                inUrl = URL(inUrlStr)
                val conn = inUrl.openConnection() as javax.net.ssl.HttpsURLConnection
                try {
                    conn.readTimeout = 30000 //milliseconds
                    conn.connectTimeout = 10000 //milliseconds
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    ClientConnection.setPostRequestContent(conn, jsonObj)
                    conn.connect()
                    // A 200 reply counts as success unless its status field is something other
                    // than "ok". A 200 reply carrying an APK is written out through
                    // doWriteAPKUpgradeFile.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        if (conn.contentType == "application/vnd.android.package-archive") {
                            holder = ClientConnection.doWriteAPKUpgradeFile(conn.content as java.io.InputStream)
                        } else {
                            val responseStream = conn.inputStream
                            val reader =
                                    java.io.BufferedReader(java.io.InputStreamReader(responseStream, "UTF-8"))
                            val sb = reader.readText()
                            reader.close()
                            responseStream.close()
                            val resultObj: com.google.gson.JsonObject =
                                    gson.fromJson(sb, com.google.gson.JsonObject::class.java)
                            if (resultObj.has("status") && resultObj.get("status").asString.equals("ok")) {
                                if (resultObj.has("result")) {
                                    holder = gson.fromJson(
                                            gson.toJson(resultObj.get("result")),
                                            resultType
                                    )
                                }
                            } else {
                                // When the status field is missing, the error shows the raw body
                                // instead.
                                ClientConnection.lastConnectionError =
                                        "Server error: " + (resultObj.get("status")?.asString ?: sb)
                            }
                        }
                    } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                        holder = conn.responseMessage as Any
                    } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        holder = conn.content as Any
                    } else if (conn.responseMessage != null) {
                        ClientConnection.lastConnectionError = conn.responseMessage
                        // Escaped newline sequences in the server's message become real line
                        // breaks.
                        ClientConnection.lastConnectionError =
                                ClientConnection.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        // This generic message is used only when the failed reply has no response
                        // message at all.
                        ClientConnection.lastConnectionError =
                                "A network error has occurred. Please try again."
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // The exception's toString is used when it has no message, so the error text is
                // never empty.
                if (e.message == null) {
                    ClientConnection.lastConnectionError = "ERROR:$e"
                } else {
                    ClientConnection.lastConnectionError = "ERROR:" + e.message
                }
            }
        }
        // The session is cleared whether or not the server call succeeded, so the app counts as
        // logged out even when an exception follows.
        instance.userSession = null
        if (ClientConnection.lastConnectionError != null) {
            // The error was checked as non-null just above, so the empty-string fallback is only
            // there to satisfy the type system.
            throw Exception(ClientConnection.lastConnectionError ?: "")
        }
    }
}
