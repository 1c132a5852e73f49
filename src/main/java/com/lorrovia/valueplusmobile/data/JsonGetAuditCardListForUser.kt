/*
 * Fetches the audit cards matching a query from the audit service, using the same launch, envelope
 * and status-decoding steps as the other hand-built requests. It does not switch dispatcher, so
 * its blocking HTTP calls run on whatever context the suspending caller uses. When the launcher is
 * enabled it must succeed first, or its error is thrown at once; without it, the shared
 * lastConnectionError is cleared in the else branch. Unlike the transfer calls, a missing result
 * is returned as null rather than as an empty list.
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
import org.json.JSONObject

/**
 * Returns null when the server replies ok without a result; every recorded error is thrown
 * instead.
 */
internal suspend fun JSONGetAuditCardListForUserBlock(
    auditCardQuery: VPJSONAuditCardQuery?
): @JvmSuppressWildcards List<VPJSONAuditCard>? {
    // A null query is sent as the literal NULL under the name AuditQuery.
    val argList = listOf(
        JsonArg("AuditQuery", auditCardQuery ?: JSONObject.NULL)
    )
    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.auditServiceName
    val methodName = VPServiceMethods.JSONGetAuditCardListForUser.name
    val resultType = object : ClientConnection.TypeReference<List<VPJSONAuditCard>>() {}.type
    var serviceResult: List<VPJSONAuditCard>? = null
    val userSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName
    if (MyApp.instance.vmUseHouston) {
        val houstonApp = clientConnInst.appName
        // The app name and port are placed into a plain-HTTP launcher URL built with string
        // templates.
        val launchURL = URL("http://$vmHostName:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=$houstonApp")
        val launchConnection = launchURL.openConnection() as HttpURLConnection
        try {
            launchConnection.readTimeout = 10000
            launchConnection.connectTimeout = 10000
            launchConnection.requestMethod = "POST"
            launchConnection.connect()
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val result = InputStreamReader(launchConnection.inputStream,
                Charsets.UTF_8).buffered().readText()
            clientConnInst.lastConnectionError = null
            // Anything without a "Houston Success: " prefix becomes the error text unchanged.
            if (!result.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = result
            }
        } catch (e: Exception) {
            if (e.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$e"
            } else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:${e.message}"
            }
        } finally {
            launchConnection.disconnect()
        }
        // A failed launch skips the request and reports the launcher error
        if (ValuePlusService.clientConnInst.lastConnectionError != null) {
            throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
        }
    } else {
        // Without the launcher, this is where an earlier call's error is cleared; on the launcher
        // path, a successful launch clears it above.
        clientConnInst.lastConnectionError = null
    }

    try {
        val clientJson: Gson = GsonBuilder().create()
        var argListString = ""
        var sessionStr = ""
        if (userSession != null) {
            // Puts the cached password into the shared session before it is serialised.
            userSession.Pwd = "${MyApp.instance.cachedPwd}"
            sessionStr = ",session:${clientJson.toJson(userSession)}"
        }
        // The keys stay unquoted, as in {object:<audit
        // service>,session:{...},method:JSONGetAuditCardListForUser,args:{AuditQuery:{...}}},
        // which org.json accepts.
        var request =
            "{object:$serviceName${sessionStr},method:$methodName,args:{"
        argList.forEach { jsonArg ->
            val argVal: String =
                if (jsonArg.argVal == JSONObject.NULL)
                    "NULL"
                else clientJson.toJson(jsonArg.argVal)
            // A comma separator is added only between arguments, never before the first one.
            argListString += if (argListString.isEmpty()) {
                jsonArg.argName + ":" + argVal
            } else {
                "," + jsonArg.argName + ":" + argVal

            }
        }
        request = "$request$argListString}}"

        // A badly formed envelope throws here, and the outer catch reports it as ERROR:.
        val jsonRequest: JSONObject = JSONObject(request)
        val remoteURL = URL("https://$vmHostName:${MyApp.instance.vmHostPort}")
        val myConnection = remoteURL.openConnection() as HttpsURLConnection
        try {
            myConnection.readTimeout = 30000
            myConnection.connectTimeout = 10000
            myConnection.requestMethod = "POST"

            myConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(myConnection, jsonRequest)
            myConnection.connect()
            val responseCode = myConnection.responseCode
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // An APK reply passes the stream to doWriteAPKUpgradeFile, and that helper's
                // return value is cast to the card list.
                if (myConnection.contentType == "application/vnd.android.package-archive") {
                    val installer =
                        clientConnInst.doWriteAPKUpgradeFile(myConnection.content as InputStream)
                    serviceResult =
                        installer as List<VPJSONAuditCard>
                } else {
                    val resultStream = myConnection.inputStream
                    // The body is read as UTF-8, then the reader and stream are closed before
                    // parsing.
                    val buff = BufferedReader(InputStreamReader(resultStream, "UTF-8"))
                    val result = buff.readText()
                    buff.close()
                    resultStream.close()

                    val jobj = clientJson.fromJson(result, JsonObject::class.java)
                    // Only status "ok" counts as success; the result element is re-serialised and
                    // decoded with resultType.
                    if (jobj.has("status") && (jobj.get("status").asString == "ok")) {
                        if (jobj.has("result")) {
                            val rObj = jobj.get("result")
                            val stringObj = clientJson.toJson(rObj)
                            serviceResult = clientJson.fromJson(stringObj, resultType)
                        }
                    } else {
                        // A missing status field falls back to the whole reply text in the
                        // message.
                        clientConnInst.lastConnectionError = "Server error: ${jobj.get("status")?.asString ?: result}"
                    }
                }
            } else if (myConnection.responseCode == HttpsURLConnection.HTTP_CREATED) {
                // A 201 reply decodes the reason phrase rather than the body, while a 202 reply
                // decodes the content stream.
                serviceResult = clientJson.fromJson(myConnection.responseMessage, resultType)
            } else if (myConnection.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                serviceResult = clientJson.fromJson((myConnection.content as InputStream).bufferedReader().readText(), resultType)
            } else {
                // Other codes report the reason phrase with literal backslash-n turned into
                // newlines, or a generic network message when the phrase is absent.
                if (myConnection.responseMessage != null) {
                    clientConnInst.lastConnectionError = myConnection.responseMessage
                    clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } finally {
            // The HTTPS connection is closed on every path, including exceptions.
            myConnection.disconnect()
        }
    } catch (e: Exception) {
        // An exception without a message is reported as ERROR: plus its toString, which names the
        // exception class.
        if (e.message == null) {
            clientConnInst.lastConnectionError = "ERROR:$e"
        } else {
            clientConnInst.lastConnectionError = "ERROR:${e.message}"
        }
    }
    // Server and exception errors set during the request are raised here; otherwise the possibly
    // null list is returned.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    return serviceResult
}
