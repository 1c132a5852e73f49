/*
 * Calls the audit service method JSONGetAuditCardLastScannedForUserDisplayList and decodes its
 * result into a list of VPJSONDisplay. When MyApp.instance.vmUseHouston is set, it first POSTs to
 * the Houston launch URL and stops unless the reply begins with "Houston Success: ". It then
 * builds a JSON request from the service name, the optional session and the arguments, POSTs it
 * over HTTPS, and reads the reply according to the HTTP status. Each stage writes failures into
 * the shared clientConnInst.lastConnectionError, which is cleared before the stage and, if still
 * set afterwards, thrown as an Exception.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.data.UserSession
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

suspend fun getAuditCardLastScannedForUserDisplayListBlock(
    auditQuery: VPJSONAuditCardQuery?
): List<VPJSONDisplay>? {
    // A null query becomes JSONObject.NULL so the argument loop writes the bare token NULL instead
    // of Gson output.
    val queryArg: Any = auditQuery ?: JSONObject.NULL
    val args = listOf(
        JsonArg("AuditQuery", queryArg)
    )
    val svcMethod = VPServiceMethods.JSONGetAuditCardLastScannedForUserDisplayList.name
    val gson = GsonBuilder().create()
    // The TypeRef subclass keeps the full generic List<VPJSONDisplay> type, so Gson builds
    // VPJSONDisplay elements.
    val resultType = AuditCardLastScannedForUserDisplayListTypeRef().type
    val userSession: UserSession? = MyApp.instance.userSession

    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.auditServiceName
    val vmHostName = MyApp.instance.vmHostName

    var responseObject: List<VPJSONDisplay>? = null

    // Route through Houston if configured to do so
    if (MyApp.instance.vmUseHouston) {
        val houstonURL =
            "http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" +
                    clientConnInst.appName
        val urlReq = URL(houstonURL)
        val conn1 = urlReq.openConnection() as HttpURLConnection

        var abort = false
        try {
            // The launcher call allows 10 seconds to connect and 10 seconds per read.
            conn1.readTimeout = 10000
            conn1.connectTimeout = 10000
            conn1.requestMethod = "POST"
            conn1.connect()

            // If a network error occurs from here on, this message stays set and the request is aborted
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"

            val connStream: InputStream = conn1.inputStream
            val streamRdr = InputStreamReader(connStream, "UTF-8")
            val bufrdr = BufferedReader(streamRdr)
            val readStr = bufrdr.readText()

            // The error is cleared only after the whole body has been read. Any body without the
            // success prefix is then kept as the error text.
            clientConnInst.lastConnectionError = null
            if (!readStr.startsWith("Houston Success: ", ignoreCase = false)) {
                clientConnInst.lastConnectionError = readStr

                abort = true
            }
        } catch (ne: Exception) {
            // With no message, the exception's toString() is used, giving for example "LAUNCH
            // NETWORK ERROR:java.net.SocketTimeoutException".
            if (ne.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$ne"
            } else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ne.message
            }
            abort = true
        } finally {
            conn1.disconnect()
        }

        if (abort) {
            if (ValuePlusService.clientConnInst.lastConnectionError != null) {
                throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
            }
            return null
        }
    }

    // Launched in Houston, or direct HTTPS port
    clientConnInst.lastConnectionError = null
    try {
        var svcArgStrs = ""

        var sessionStr = ""
        if (userSession != null) {
            // The session is serialized with Pwd filled from cachedPwd and is appended to the
            // object field as ",session:{...}".
            userSession.Pwd = MyApp.instance.cachedPwd.toString()
            sessionStr = ",session:" + gson.toJson(userSession)
        }

        // With no session, the request reads
        // "{object:<service>,method:<method>,args:{AuditQuery:NULL}}". Its keys are unquoted and
        // rely on the lenient org.json parser at the JSONObject call.
        var reqJsonStr = "{object:$serviceName$sessionStr,method:$svcMethod,args:{"
        for (argValue in args) {
            val argValStr = if (argValue.argVal == JSONObject.NULL) "NULL" else gson.toJson(argValue.argVal)
            // A comma is added only between arguments, never before the first one.
            if (svcArgStrs.isEmpty()) {
                svcArgStrs += argValue.argName + ":" + argValStr
            } else {
                svcArgStrs += "," + argValue.argName + ":" + argValStr
            }
        }
        reqJsonStr += "$svcArgStrs}}"
        val httpsJSONRequest = JSONObject(reqJsonStr)

        val urlReq = URL("https://$vmHostName:${MyApp.instance.vmHostPort}")
        val conn = urlReq.openConnection() as HttpsURLConnection

        try {
            // The service call allows 30 seconds per read, longer than the launcher call.
            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            clientConnInst.setPostRequestContent(conn, httpsJSONRequest)

            conn.connect()

            val rc = conn.responseCode
            if (rc == HttpsURLConnection.HTTP_OK) {
                // A reply with the APK content type is handed to doWriteAPKUpgradeFile instead of
                // being parsed as JSON.
                if ((conn.contentType ?: "") == "application/vnd.android.package-archive") {
                    val responseObj = conn.content
                    responseObject = clientConnInst.doWriteAPKUpgradeFile((responseObj as InputStream)) as List<VPJSONDisplay>

                } else {
                    val connStream: InputStream = conn.inputStream
                    val streamRdr = InputStreamReader(connStream, "UTF-8")
                    val bufrdr = BufferedReader(streamRdr)
                    val readStr = bufrdr.readText()
                    bufrdr.close()
                    connStream.close()
                    val jsonRespObj: JsonObject = gson.fromJson(readStr, JsonObject::class.java)
                    // An envelope with status "ok" has its result re-serialized and decoded as
                    // resultType. If the result field is missing, no error is set and null is
                    // returned.
                    if (jsonRespObj.has("status") && (jsonRespObj.get("status").asString == "ok")) {
                        if (jsonRespObj.has("result")) {
                            responseObject = gson.fromJson(gson.toJson(jsonRespObj.get("result")), resultType)
                        }
                    } else {
                        // If status is absent, get() returns null, so the whole reply body becomes
                        // the error text.
                        clientConnInst.lastConnectionError = "Server error: " + (jsonRespObj.get("status")?.asString ?: readStr)
                    }
                }

            } else if (conn.responseCode == HttpsURLConnection.HTTP_CREATED) {
                responseObject = gson.fromJson(conn.responseMessage, resultType)
            } else if (conn.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                responseObject = gson.fromJson((conn.content as InputStream).bufferedReader().readText(), resultType)
            } else {
                if (conn.responseMessage != null) {
                    clientConnInst.lastConnectionError = conn.responseMessage
                    // Literal backslash-n sequences in the reason phrase become real line breaks.
                    clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                }
            }
        } finally {
            conn.disconnect()
        }
    } catch (ne: Exception) {
        // Any exception, including a parse or cast failure, discards the partial result and is
        // recorded with an "ERROR:" prefix.
        responseObject = null
        if (ne.message == null) {
            clientConnInst.lastConnectionError = "ERROR:$ne"
        } else {
            clientConnInst.lastConnectionError = "ERROR:" + ne.message
        }
    }
    // Throw if an error was recorded, otherwise return the response (possibly null)
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    return responseObject
}
