/*
 * Calls the asset service's JSONGetFamilyList method over HTTPS and returns the decoded
 * VPJSONFamilyH list. When vmUseHouston is set, it first POSTs a launch request over plain HTTP
 * and aborts unless the reply carries the success prefix. The request is a hand-built JSON-like
 * string with unquoted keys that JSONObject parses leniently. It holds the service object name,
 * the serialized user session if there is one, the method name and an args map. Every failure is
 * recorded in the shared clientConnInst.lastConnectionError and rethrown as an Exception at the
 * end, so callers see errors only as exceptions.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

internal suspend fun JSONGetFamilyHListBlock() : List<VPJSONFamilyH> {
    // The list is empty, so the loop below adds nothing and the args map is always "{}".
    val jsonArgs = listOf<JsonArg>()
    val clientConnInst = ValuePlusService.clientConnInst
    val assetServiceName = ValuePlusService.assetServiceName
    val fname : String = VPServiceMethods.JSONGetFamilyList.name
    val tref = FamilyHListTypeReference()
    // The captured generic type keeps the element type that a plain class literal would lose to
    // erasure, so Gson can build VPJSONFamilyH items.
    val atype = tref.type
    val userSession = MyApp.instance.userSession
    var retItem : List<VPJSONFamilyH>? = null
    var urlObj : URL? = null        // URL of service
    var conn : HttpsURLConnection? = null      // connection to service
    var responseCode : Int = 0

    var sBuff : String = ""         // used for reading from server

    val vmHostName = MyApp.instance.vmHostName
    if (MyApp.instance.vmUseHouston) { // first: launch
        val launchAppURL = "http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnInst.appName
        val localConn = URL(launchAppURL).openConnection() as HttpURLConnection
        try {
            localConn.readTimeout = 10000
            localConn.connectTimeout = 10000
            localConn.requestMethod = "POST"
            localConn.connect()
            // This placeholder is cleared only after the body has been fully read; if the read
            // throws, the catch below replaces it.
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            sBuff = localConn.inputStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = null
            // Any reply without this exact prefix counts as a failure, and its whole text becomes
            // the message thrown below.
            if (!sBuff.startsWith("Houston Success: ")) {
                clientConnInst.lastConnectionError = sBuff
            }
        } catch (err: Exception) {
            // When the exception has no message, its toString text is used instead.
            if (err.message == null) clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + err else clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + err.message
        } finally {
            localConn.disconnect()
        }
        // The throw sits outside the try so the launcher's own catch cannot swallow it, and the
        // main request is never attempted after a failed launch.
        if (clientConnInst.lastConnectionError != null) {  // If the launch failed, BAIL output!
            throw Exception(clientConnInst.lastConnectionError)
        }
    }
    // Clearing the field here stops an error left by an earlier call from tripping the final
    // throw.
    clientConnInst.lastConnectionError = null
    try {
        val gsonObj = GsonBuilder().create()
        var fields = ""
        val sessionFields = if (userSession != null) {
            // This writes the cached password into the shared session object itself, so the change
            // outlives this call. It must happen before serialization so the password is included
            // in the session JSON.
            userSession.Pwd = "${MyApp.instance.cachedPwd}"
            ",session:" + gsonObj.toJson(userSession) // JSON Stringify session here
        } else ""
        // With no session, the request text is "{object:<service
        // name>,method:JSONGetFamilyList,args:{}}".
        val jsonstr = "{object:" + assetServiceName + sessionFields + ",method:" + fname + ",args:{"
        // will add args here...for-each jsonArg...
        for (jsonArg in jsonArgs) {
            // JSONObject.NULL args are written as a bare NULL token; every other value goes
            // through Gson, so strings come out quoted.
            val jsonval = if (jsonArg.argVal == JSONObject.NULL) { // ... put quotes around other args :)
                "NULL"
            } else {
                gsonObj.toJson(jsonArg.argVal)
            }
            // A comma goes only between entries; for example, args a=1 and b="x" yield a:1,b:"x".
            if (fields.isEmpty()) fields += jsonArg.argName + ":" + jsonval else fields += "," + jsonArg.argName + ":" + jsonval
        }
        val jsonstring = jsonstr + fields + "}}"
        // BUILD JSON REQUEST
        val postdata = JSONObject(jsonstring)
        // The request is posted to the root path of the configured host and port.
        urlObj = URL("https://$vmHostName:${MyApp.instance.vmHostPort}")
        conn = urlObj.openConnection() as HttpsURLConnection
        try {
            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(conn, postdata)
            conn.connect()
            // Reading responseCode sends the request and waits for the status line, bounded by the
            // 30-second read timeout.
            responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // An APK content type means the server sent an upgrade package instead of data.
                // The stream goes to doWriteAPKUpgradeFile, whose return value is cast to the list
                // type.
                if (conn.contentType == "application/vnd.android.package-archive") {
                    retItem = clientConnInst.doWriteAPKUpgradeFile(conn.content as InputStream) as List<VPJSONFamilyH> // doesn't mean that what is returned really works!
                } else {
                    // SUCCESS!!! GET CONTENT FROM SERVICE
                    val receivedStream = conn.inputStream
                    val receivedReader = BufferedReader(InputStreamReader(receivedStream, "UTF-8"))
                    val jsonReceived = receivedReader.readText()
                    receivedReader.close()
                    receivedStream.close()
                    // each has "status" and has "result"
                    val gsonResult : JsonObject? = gsonObj.fromJson(jsonReceived, JsonObject::class.java) // should have full response from service
                    // For an empty body, Gson's fromJson returns null, so the !! throws and the
                    // outer catch reports it as an "ERROR:" message.
                    if (gsonResult!!.has("status") && (gsonResult!!.get("status").asString == "ok")) {
                        // status is ok, so lets see if we have a result to give out...
                        if (gsonResult!!.has("result")) {
                            val fromJsonResult : JsonElement? = gsonResult!!.get("result")
                            val gsonToJsonResult : String = gsonObj.toJson(fromJsonResult)
                            // The result element is written back to text and parsed again with
                            // atype to produce the typed list.
                            retItem = gsonObj.fromJson(gsonToJsonResult, atype)
                        }
                    } else {
                        // otherwise, report the status as an error
                        clientConnInst.lastConnectionError = "Server error: " + (gsonResult!!.get("status")?.asString ?: jsonReceived)
                    }
                }
            } else {
                // A 201 status parses the HTTP reason phrase as the list, not the body.
                if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                    retItem = gsonObj.fromJson(conn.responseMessage, atype)  // or false
                } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    // A 202 status parses the body directly, with no status/result envelope.
                    retItem = gsonObj.fromJson((conn.content as InputStream).bufferedReader().readText(), atype)
                } else { // otherwise, error...
                    if (conn.responseMessage != null) {
                        clientConnInst.lastConnectionError = conn.responseMessage
                        // This turns literal backslash-n sequences in the server message into real
                        // line breaks.
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."

                    }
                    retItem = null
                }
            }
        } finally {
            // Running disconnect in finally releases the connection on success and on a throw
            // alike.
            conn.disconnect()
        }
    } catch (err: Exception) {
        // This catch covers building the request, JSONObject parsing, network I/O and Gson
        // decoding, and records each failure with an "ERROR:" prefix.
        if (err.message == null) clientConnInst.lastConnectionError = "ERROR:" + err else clientConnInst.lastConnectionError = "ERROR:" + err.message
        retItem = null
    }
    // This is the single exit check: any error recorded above is raised here instead of returning
    // partial data.
    if (clientConnInst.lastConnectionError != null) {  // If there is a connection error, BAIL output!
        throw Exception(clientConnInst.lastConnectionError)
    }
    // A null result, such as from a missing "result" field, is returned as an empty list.
    return retItem ?: emptyList()
}
