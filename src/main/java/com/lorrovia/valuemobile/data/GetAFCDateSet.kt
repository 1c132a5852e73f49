/*
 * Fetches an AFCDateSet by posting a GetDateSet call with no arguments to the server, after first
 * asking a launcher on the same host to start the app when vmUseHouston is set. Every stage
 * reports failure through the shared ClientConnection object's lastConnectionError. Those stages
 * are the launcher POST, building the request, the HTTPS exchange and reading the reply envelope.
 * A single check at the end turns any recorded text into a thrown Exception, so a returned null
 * never means failure: it means the server answered ok without a result field.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The body does blocking network I/O and never changes dispatcher itself, so callers must run it
 * off the Android main thread.
 */
suspend fun getAFCDateSet(
): AFCDateSet? {
    var objConn = ClientConnection
    val svcName = ValueMobileService.serviceName
    val argList = listOf<JsonArg>()
    // typeRef is the reflective Type that Gson needs to rebuild the result JSON as an AFCDateSet.
    val typeRef = AfcDateSetTypeReference().type
    // returns AFCDateSet, null if the server sent no result
    // session comes from MyApp
    var wkSession = MyApp.instance.userSession
    // Put the connection information here
    val myhost = MyApp.instance.vmHostName
    var result: AFCDateSet? = null
    // IMPORTANT:  When Houston is used, the user's Houston app is launched first.
    // The request is only sent when the launcher answers with success.
    if (MyApp.instance.vmUseHouston) {
        // returns true if the launcher reported success
        fun launch(weburl: String): Boolean {
            // The launch is a POST with no body whose whole reply is read as text. Any reply not
            // starting with the success prefix becomes the error text and fails the launch. For
            // example, a reply of App not found becomes the message of the exception thrown below.
            val launch_url = URL(weburl);
            val urlConnection = launch_url.openConnection() as HttpURLConnection
            try {
                with(urlConnection) {
                    readTimeout = 10000 // milliseconds
                    connectTimeout = 10000 // milliseconds
                    requestMethod = "POST"
                    connect()
                    objConn.lastConnectionError =
                        "Unknown launcher error. Possible network error"
                    val reply = urlConnection.getInputStream().bufferedReader().readText()
                    objConn.lastConnectionError = null
                    if (!reply.startsWith("Houston Success: ")) {
                        // connection error
                        objConn.lastConnectionError = reply
                        return false
                    }
                }
            } catch (e: Exception) {
                // Exceptions without a message fall back to their toString, so the error never
                // ends at the bare prefix.
                if (e.message == null) {
                    objConn.lastConnectionError = "LAUNCH NETWORK ERROR:${e}"
                } else {
                    objConn.lastConnectionError = "LAUNCH NETWORK ERROR:${e.message}"
                }
                return false
            } finally {
                // Runs on every path, including the early return false, so the launcher connection
                // is always released.
                urlConnection.disconnect()
            }
            return true
        }
        // Houston App Launcher Section
        val launch_url =
            "http://$myhost:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=${objConn.appName}"
        // A failed launch aborts here, before any request is built or sent.
        if (!launch(launch_url)) {
            throw Exception(objConn.lastConnectionError)
        }
    }
    // END IMPORTANT
    objConn.lastConnectionError = null // reset
    try {
        val gson = GsonBuilder().create()
        var session = ""
        if (wkSession != null) {
            // Writes the cached password into the MyApp session object itself before serialising
            // it, so the session sent carries it.
            wkSession.Pwd = MyApp.instance.cachedPwd.toString()
            session = ",session:${gson.toJson(wkSession)}"
        }
        // With no session and the empty argList the finished text for service name S is
        // {object:S,method:GetDateSet,args:{}}. org.json's lenient parser accepts the unquoted
        // keys. A session inserts ,session:{...} right after the object name.
        var req = "{object:${svcName}${session},method:GetDateSet,"
        var args = "args:{"
        var arglist = ""
        for (p in argList) {
            // Arguments equal to JSONObject.NULL are written as a bare NULL token and all others
            // as Gson JSON, with commas only between pairs. For example, a=1 and b="x" give
            // a:1,b:"x".
            var pValue: String = if (p.argVal == JSONObject.NULL) "NULL" else gson.toJson(p.argVal)
            if (arglist.length == 0) {
                arglist = arglist + p.argName + ":" + pValue
            } else {
                arglist = arglist + "," + p.argName + ":" + pValue
            }
        }
        val mrequest: String = req + args + arglist + "}}"
        val jdata = JSONObject(mrequest)
        // The service call goes over HTTPS to vmHostPort, apart from the plain-HTTP launcher port.
        val url = URL("https://${myhost}:${MyApp.instance.vmHostPort}")
        val urlConnection = url.openConnection() as HttpsURLConnection
        try {
            with(urlConnection) {
                readTimeout = 30000 // milliseconds
                connectTimeout = 10000 // milliseconds
                requestMethod = "POST"
                setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                );
                objConn.setPostRequestContent(urlConnection, jdata)
                connect()
                // Only a 200 reply is read as a status envelope. 201 and 202 replies are parsed
                // straight into the result, and any other code records an error and leaves result
                // null.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // An APK content type means the reply is an upgrade package rather than data,
                    // so the stream goes to doWriteAPKUpgradeFile.
                    if (urlConnection.contentType == "application/vnd.android.package-archive") {
                        // yes, this is for app upgrade
                        result =
                            objConn.doWriteAPKUpgradeFile(urlConnection.content as InputStream) as AFCDateSet
                    } else {
                        val inputStream = urlConnection.inputStream
                        val bis = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        val payload: String = bis.readText()
                        bis.close()
                        inputStream.close()
                        var returnvalue: JsonObject =
                            gson.fromJson(payload, JsonObject::class.java)
                        // {"status":"ok","result":{...}} yields a parsed result, and
                        // {"status":"ok"} leaves result null with no error. {"status":"denied"}
                        // records Server error: denied, and a reply with no status key records the
                        // whole payload.
                        if (returnvalue.has("status") && (returnvalue.get("status").asString == "ok")) {
                            if (returnvalue.has("result")) {
                                // The result element is serialised back to a string and parsed
                                // again with typeRef so Gson can build the target type.
                                result = gson.fromJson(
                                    gson.toJson(returnvalue.get("result")),
                                    typeRef
                                )
                            }
                        } else {
                            objConn.lastConnectionError =
                                "Server error: ${returnvalue.get("status")?.asString ?: payload}"
                        }
                    }
                } else if (urlConnection.responseCode == HttpsURLConnection.HTTP_CREATED) {
                    result = gson.fromJson(urlConnection.responseMessage, typeRef)
                } else if (urlConnection.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    result = gson.fromJson((urlConnection.content as InputStream).bufferedReader().readText(), typeRef)
                } else {
                    // Literal backslash-n pairs in the status message become real line breaks, so
                    // Bad\nrequest is shown on two lines.
                    if (urlConnection.responseMessage != null) {
                        objConn.lastConnectionError = urlConnection.responseMessage
                        objConn.lastConnectionError =
                            objConn.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        objConn.lastConnectionError = "A network error has occurred. Please try again."
                    }
                    result = null // connection error
                }
            }
        } finally {
            urlConnection.disconnect()
        }
    } catch (e: Exception) {
        // Catches failures from request parsing, connecting, reading and Gson parsing alike, and
        // stores them with an ERROR: prefix.
        if (e.message == null) {
            objConn.lastConnectionError = "ERROR:${e}"
        } else {
            objConn.lastConnectionError = "ERROR:${e.message}"
        }
        result = null
    }
    // Every failure path above leaves text here, so this one check decides between throwing and
    // returning.
    if (objConn.lastConnectionError != null) {
        // some error happened
        throw Exception(objConn.lastConnectionError)
    }
    return result
}
