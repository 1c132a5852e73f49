/*
 * Asks the audit service for the location matching an audit-location query and returns the reply
 * as a string. It follows the same launch, envelope, post and decode flow as
 * doAllocateAssetListBlock and shares its error channel, cc.lastConnectionError, which is thrown
 * at the end if set. Unlike that function, the result is a String, and 201 and 202 replies are
 * returned as raw text without JSON decoding. A missing result yields an empty string, never null.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal suspend fun JSONGetLocationForAuditCardBlock(auditLocationQuery:VPJSONAuditLocationQuery):String {
    val argList: MutableList<JsonArg> = mutableListOf()
    // The query object is serialized by Gson under the key AuditLocationQuery.
    argList.add(JsonArg("AuditLocationQuery",auditLocationQuery))
    val cc = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.auditServiceName
    val method = VPServiceMethods.JSONGetLocationForAuditCard.name
    // t decodes the "result" element as a String, so a JSON string result comes back without its
    // quotes. A result that is a JSON object makes Gson throw, and the catch reports that as an
    // ERROR message.
    val t = object : ClientConnection.TypeReference<String>(){}.type
    val session = MyApp.instance.userSession
    var result: String? = null
    val hostname = MyApp.instance.vmHostName
    var launchFail = false
    // A failure in this launch step sets launchFail and the error text, and the service request is
    // then skipped entirely.
    if (MyApp.instance.vmUseHouston) {
        // ask Houston to launch the app before sending the request
        val appName = cc.appName
        val urlstring = "http://$hostname:" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=$appName"
        val launchURL = URL(urlstring)
        var launchConn: HttpURLConnection = launchURL.openConnection() as HttpURLConnection
        try {
            launchConn.readTimeout = 10000       // milliseconds
            launchConn.connectTimeout = 10000    // milliseconds
            launchConn.requestMethod = "POST"
            launchConn.connect()
            // Fallback text that stays only while reading; it is cleared after a full read, or
            // replaced by the catch if reading throws.
            cc.lastConnectionError = "Unknown launcher error. Possible network error"
            var launchResponse : String
            val reader : BufferedReader = launchConn.inputStream.bufferedReader()
            launchResponse = reader.readText()
            cc.lastConnectionError = null
            // Only replies starting with this exact prefix count as a successful launch; any other
            // text becomes the error message.
            if (!launchResponse.startsWith("Houston Success: ")) {
                cc.lastConnectionError = launchResponse
                launchFail = true
            }
        } catch (e: Exception) {
            // Uses toString() when the exception has no message, so the error still names its
            // type.
            if (e.message == null) {
                cc.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
            } else {
                cc.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }
            launchFail = true
        } finally {
            launchConn.disconnect()
        }

    }
    if (!launchFail) {
        // Drops any error left from earlier calls, so only this request can make the function
        // throw.
        cc.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()
            var sessionString = ""
            if (session != null) {
                // The cached password is copied into the shared session object before it is
                // serialized.
                session.Pwd = MyApp.instance.cachedPwd.toString()
                sessionString = ",session:" + gson.toJson(session)
            }
            // Produces text shaped like
            // {object:<service>,session:{...},method:<method>,args:{AuditLocationQuery:{...}}},
            // with bare keys that the lenient JSONObject parse accepts.
            var jsonString = "{" + "object:" + serviceName + sessionString + ",method:" + method + ",args:{"
            var argsString = ""
            for (ja in argList) {
                var jav: String
                // JSONObject.NULL is sent as the bare word NULL.
                if (ja.argVal == JSONObject.NULL) {
                    jav = "NULL"
                } else {
                    //noinspection unchecked
                    jav = gson.toJson(ja.argVal)
                }
                if (argsString.length == 0) {
                    argsString += ja.argName + ":" + jav
                } else {
                    argsString += "," + ja.argName + ":" + jav
                }
            }
            jsonString += argsString
            // A parse failure here throws into the outer catch and becomes an ERROR message.
            val jsonRequest = JSONObject(jsonString + "}}")
            val hostUrl = "https://" + hostname + ":" + MyApp.instance.vmHostPort
            val url = URL(hostUrl)
            val connClient = url.openConnection() as HttpsURLConnection
            try {
                // The read timeout is 30 seconds and the connect timeout is 10 seconds, longer for
                // reading than the 10-second launch read.
                connClient.readTimeout = 30000
                connClient.connectTimeout = 10000
                connClient.requestMethod = "POST"
                connClient.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be set before connect() and before any response field is read.
                cc.setPostRequestContent(connClient, jsonRequest)
                connClient.connect()
                if (connClient.responseCode == HttpURLConnection.HTTP_OK) {
                    val cType = connClient.getContentType()
                    if (cType == "application/vnd.android.package-archive") {
                        val ins : InputStream = connClient.content as InputStream
                        // An APK reply goes to cc.doWriteAPKUpgradeFile, and its return value is
                        // cast to String.
                        result = cc.doWriteAPKUpgradeFile(ins) as String
                    } else {
                        val ins : InputStream = connClient.inputStream
                        val bufferedReader = BufferedReader(InputStreamReader(ins,"UTF-8"))

                        val s = bufferedReader.readText()
                        bufferedReader.close()
                        ins.close()

                        val jelm = gson.fromJson(s, JsonObject::class.java)
                        // Status "ok" without a result key leaves result null, which becomes an
                        // empty string at the end.
                        if (jelm.has("status") && (jelm["status"].asString == "ok")) {
                            if (jelm.has("result")) {
                                //noinspection unchecked
                                result = gson.fromJson(gson.toJson(jelm["result"]), t)
                            }
                        } else {
                            // Uses the status text when present, otherwise the whole response
                            // body.
                            cc.lastConnectionError = "Server error: " + (jelm["status"]?.asString ?: s)
                        }
                    }
                } else if (connClient.responseCode == HttpURLConnection.HTTP_CREATED) {
                    // For 201 the HTTP reason phrase itself is returned as the result.
                    result = connClient.responseMessage as String
                } else if (connClient.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // For 202 the raw body is returned without JSON decoding, so any quotes or
                    // braces remain in the string.
                    result = (connClient.content as InputStream).bufferedReader().readText()
                } else if (connClient.responseMessage != null) {
                    cc.lastConnectionError = connClient.responseMessage
                    // Converts each backslash followed by n in the message into a real line break.
                    cc.lastConnectionError = cc.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    cc.lastConnectionError = "A network error has occurred. Please try again."
                }
            } finally {
                connClient.disconnect()
            }
        } catch (e: Exception) {
            if (e.message == null) {
                cc.lastConnectionError = "ERROR:" + e
            } else {
                cc.lastConnectionError = "ERROR:" + e.message
            }
        }
    }
    // Throws whenever an error was recorded, even if result had already been set.
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    // Reached only without an error; a missing result returns "" instead of null.
    if (result == null) {
        result = ""
    }
    return result
}
