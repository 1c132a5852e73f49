/*
 * Logs in to the ValueMobile server from a background coroutine and records the new session on
 * MyApp. If the app is set to use Houston, it first asks the launcher over plain HTTP to start the
 * app, and stops at that point if the launcher fails. It then builds a JSON request naming the
 * service, the DoLogin method and a LoginSession argument, and sends it as an HTTPS POST. The
 * reply yields a session id. Any failure is recorded in ClientConnection.lastConnectionError,
 * which is then thrown as an Exception.
 */
package com.lorrovia.valuemobile.data

import com.lorrovia.valuemobile.R
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Throws(Exception::class)
suspend fun doLogin(userName: String, pwd: String, companyName: String, branchName: String) {
    // All of the blocking socket and stream work runs on the IO dispatcher, so callers may suspend
    // here from the main thread.
    withContext(Dispatchers.IO) {
        val instance = MyApp.instance
        // A second login is refused while one is active, before any network traffic is sent.
        if (instance.isLoggedIn) {
            throw Exception(instance.applicationContext.getString(R.string.alreadyloggedin))
        }
        val args = java.util.ArrayList<JsonArg>()
        val us = java.net.InetAddress.getLocalHost()
        val hostName: String = us.hostName
        val ipAddr: String = ValueMobileService.getLocalIpAddress() ?: ""
        val os: String = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
        // SessionID starts as null and is filled in only after the server request below has
        // finished.
        val session = UserSession(userName, pwd, companyName, branchName, hostName, ipAddr, os, null)
        // The password is cached before the request because the session block below reads it from
        // cachedPwd. It is cleared again if the login fails.
        instance.cachedPwd = pwd
        args.add(JsonArg("LoginSession", session))
        val objectName = ValueMobileService.serviceName
        var methodName: String = "DoLogin"
        val resultType = object : ClientConnection.TypeReference<String>() {
        }.type
        val lUserSession = instance.userSession
        val hostname: String = instance.vmHostName

        // the request yields the new session id, or null when it fails
        val sessionId: String? = run jsonRequest@{
            // The launcher step happens only in Houston mode. A failure here returns null from
            // jsonRequest, so the HTTPS request is never sent.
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
                    // Only a reply that starts with exactly "Houston Success: " counts as success.
                    // Any other reply text becomes the error as it stands.
                    if (!resultStr.startsWith("Houston Success: ")) {
                        ClientConnection.lastConnectionError = resultStr
                        return@jsonRequest null
                    }
                } catch (e: Exception) {
                    if (e.message == null) {
                        ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:$e"
                    } else {
                        ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                    }
                    return@jsonRequest null
                } finally {
                    lrc.disconnect()
                }
            }

            // first the standard JSON block is built
            ClientConnection.lastConnectionError = null
            try {
                val gson = GsonBuilder().create()
                var sessionStr = ""
                // An earlier session, if there is one, is sent with its password taken from
                // cachedPwd. The session stored in MyApp keeps Pwd blank.
                if (lUserSession != null) {
                    lUserSession.Pwd = instance.cachedPwd.toString()
                    sessionStr = ",session:" + gson.toJson(lUserSession)
                }
                // With one argument the text looks like
                // {object:Svc,session:{...},method:DoLogin,args:{LoginSession:{...}}}. The keys
                // are unquoted, and JSONObject below accepts that.
                val jsonText = "{object:$objectName$sessionStr,method:$methodName,args:{"
                var argStr = ""
                for (arg in args) {
                    // A JSONObject.NULL argument is written as the literal NULL rather than being
                    // serialized by Gson.
                    val value = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                    argStr = if (argStr.isEmpty()) argStr + arg.argName + ":" + value
                    else "$argStr,${arg.argName}:$value"
                }
                val strJson = jsonText + argStr + "}}"
                val jsonObj = JSONObject(strJson)
                val inUrlStr = "https://$hostname:${instance.vmHostPort}"
                val inUrl: URL = URL(inUrlStr)
                val conn = inUrl.openConnection() as javax.net.ssl.HttpsURLConnection
                try {
                    conn.readTimeout = 30000 //milliseconds
                    conn.connectTimeout = 10000 //milliseconds
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    ClientConnection.setPostRequestContent(conn, jsonObj)
                    conn.connect()
                    // Only 200, 201 and 202 can produce a session id. Every other status sets an
                    // error message.
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        // An APK reply is handed to doWriteAPKUpgradeFile, and whatever that
                        // returns is used as the session id.
                        if (conn.contentType == "application/vnd.android.package-archive") {
                            return@jsonRequest ClientConnection.doWriteAPKUpgradeFile(conn.content as java.io.InputStream) as String
                        } else {
                            val responseStream = conn.inputStream
                            val reader = java.io.BufferedReader(java.io.InputStreamReader(responseStream, "UTF-8"))
                            val sb = reader.readText()
                            reader.close()
                            responseStream.close()
                            val resultObj: com.google.gson.JsonObject = gson.fromJson(sb, com.google.gson.JsonObject::class.java)
                            // A reply whose status is "ok" but has no result field leaves the
                            // error null and falls through to null. The login then finishes
                            // without throwing and with a null session id.
                            if (resultObj.has("status") && resultObj.get("status").asString.equals("ok")) {
                                if (resultObj.has("result")) {
                                    return@jsonRequest gson.fromJson<String>(gson.toJson(resultObj.get("result")), resultType)
                                }
                            } else {
                                // If the reply has no status field, the whole body text is used in
                                // the error message.
                                ClientConnection.lastConnectionError = "Server error: " + (resultObj.get("status")?.asString ?: sb)
                            }
                        }
                    } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                        return@jsonRequest conn.responseMessage as String
                    } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        // A 202 reply uses the raw body text as the session id.
                        return@jsonRequest (conn.content as java.io.InputStream).bufferedReader().readText()
                    } else if (conn.responseMessage != null) {
                        ClientConnection.lastConnectionError = conn.responseMessage
                        // Literal backslash-n sequences in the server message become real line
                        // breaks for display.
                        ClientConnection.lastConnectionError = ClientConnection.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        ClientConnection.lastConnectionError = "A network error has occurred. Please try again."
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Exceptions with no message, such as some bare IO failures, are described by
                // their toString instead.
                if (e.message == null) {
                    ClientConnection.lastConnectionError = "ERROR:$e"
                } else {
                    ClientConnection.lastConnectionError = "ERROR:" + e.message
                }
            }
            null
        }
        session.SessionID = sessionId
        // The session is stored with a blank Pwd even when the login failed. The password lives
        // only in cachedPwd.
        instance.userSession = session.copy(Pwd = "")
        // A failure drops the cached password and reports the last recorded error to the caller.
        if (ClientConnection.lastConnectionError != null) {
            instance.cachedPwd = null
            throw Exception(ClientConnection.lastConnectionError)
        }
    }
}
