/*
 * Calls the ValueServer method JSONGetAssetForAudit with one AssetQuery argument and decodes the
 * reply into a List<VPJSONDisplay>. When vmUseHouston is set, it first POSTs to the launcher over
 * plain HTTP and stops if the reply lacks the success prefix. Otherwise it builds a call string
 * from the service name, the optional session and the arguments, parses it with JSONObject and
 * POSTs it over HTTPS. Every failure path writes the shared clientConnInst.lastConnectionError
 * instead of returning, and the final check throws that text, so the field must be cleared before
 * the call proper.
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

/**
 * ValueServer method: JSONGetAssetForAudit
 */
internal suspend fun JSONGetAssetForAuditBlock(
    assetQuery: VPJSONAssetQuery
): List<VPJSONDisplay> {

    //arguments passed to the ValueServer method
    val arguments = listOf(JsonArg("AssetQuery", assetQuery))

    // The shared connection object whose lastConnectionError this call overwrites, then reads back
    // at the end to decide whether to throw.
    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.auditServiceName
    val serviceMethod = VPServiceMethods.JSONGetAssetForAudit.name
    //Type used to deserialize the result returned by the ValueServer
    val typeReference = object : ClientConnection.TypeReference<List<VPJSONDisplay>>() {}.type

    //Defined by ValuePlus to hold user session on the server
    val userSession = MyApp.instance.userSession
    //IP http address used to contact the ValueServer
    val vmHostName = MyApp.instance.vmHostName

    //return value is declared with the same type as the ValueServer method
    var result: List<VPJSONDisplay>? = null

    ///Houston launcher calls ///////////////////////////////////////////////////////
    var launched = true
    // Call to VM Host launcher first, to get our server instance started or check that its running
    if (MyApp.instance.vmUseHouston) {
        val appName = clientConnInst.appName
        val url = URL("http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
        val conncheck = url.openConnection() as HttpURLConnection
        try {
            conncheck.readTimeout = 10000
            conncheck.connectTimeout = 10000
            conncheck.requestMethod = "POST"
            conncheck.connect()

            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val response = conncheck.inputStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = null
            // Success is judged only by this prefix; any other body, even an empty one, becomes
            // the error text and blocks the server call.
            if (response.startsWith("Houston Success: ")) {
                launched = true
            } else {
                launched = false
                clientConnInst.lastConnectionError = response
            }
        } catch (e: Exception) {
            launched = false
            if (e.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$e"
            } else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }

        } finally {
            conncheck.disconnect()
        }

    } //End houston check

    // launched is false only after a failed launcher step, and both failure branches set
    // lastConnectionError, so this normally throws; the empty list is returned only if that field
    // is null.
    if (!launched) {
        //a launcher failure is reported like any other connection error
        if (ValuePlusService.clientConnInst.lastConnectionError != null)
            throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
        return emptyList()
    }
    // Clears any error left by an earlier call; without this, a stale message would make the final
    // check throw after a successful request.
    clientConnInst.lastConnectionError = null

    try {

        //Code to make server call
        val gson = GsonBuilder().create()

        //append session if registered
        var clientSession = ""
        if (userSession != null) {
            // The session's Pwd is overwritten with the cached password before serialization, so
            // the session JSON carries it on every call.
            userSession.Pwd = MyApp.instance.cachedPwd.toString()
            clientSession = ",session:" + gson.toJson(userSession)
        }

        //create a call string that will evaluate in ValueServer
        var callString = "{object:" + serviceName + clientSession + ",method:" + serviceMethod + ",args:{"
        // With serviceName S and no session, the finished string reads
        // {object:S,method:JSONGetAssetForAudit,args:{AssetQuery:<query JSON>}}; the keys are
        // unquoted, which the JSONObject parser accepts.
        var argList = ""
        for (arg in arguments) {
            // JSONObject.NULL is sent as the bare word NULL, and any other value as Gson JSON.
            val argVal = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
            if (argList.isEmpty()) {
                argList = "" + arg.argName + ":" + argVal
            } else {
                argList += "," + arg.argName + ":" + argVal
            }
        }
        callString += "$argList}}"

        // A call string that does not parse throws here and ends up as an ERROR: message in the
        // outer catch.
        val jobjRequestData = JSONObject(callString)

        //Perform the HTTPS post
        val constring = "https://$vmHostName:${MyApp.instance.vmHostPort}"
        val url = URL(constring)
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            clientConnInst.setPostRequestContent(conn, jobjRequestData)

            conn.connect()
            //Response processing
            val responseCode = conn.getResponseCode()
            // Only a 200 reply is read as a status/result envelope; 201 and 202 are decoded
            // straight into the result type.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //check for content type.
                //An APK file is written to a file rather than processed as JSON
                if (conn.contentType == "application/vnd.android.package-archive") {
                    //write to file
                    result = clientConnInst.doWriteAPKUpgradeFile(conn.content as InputStream) as List<VPJSONDisplay>
                } else {
                    val stream = conn.inputStream
                    //read the response as UTF-8
                    val sb = BufferedReader(InputStreamReader(stream, "UTF-8"))
                    val valserver_response = sb.readText()

                    sb.close()
                    stream.close()
                    //parse the response with gson
                    val clr = gson.fromJson(valserver_response, JsonObject::class.java)

                    //everything is ok. We received a valid JSON object in the body
                    if (clr.has("status") && (clr.get("status").asString == "ok")) {
                        //retrieve the return value from the call to the ValueServer (return <valueOfType>)
                        if (clr.has("result")) {
                            // The result element is turned back into text and decoded with
                            // typeReference; a status of ok without a result leaves result null,
                            // which later becomes an empty list.
                            result = gson.fromJson(
                                gson.toJson(clr.get("result")),
                                typeReference
                            )
                        }
                    } else {
                        // Uses the status value as the error text, or the whole body when status
                        // is missing.
                        clientConnInst.lastConnectionError =
                            "Server error: " + (clr.get("status")?.asString ?: valserver_response)
                    }
                }
            } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                // A 201 reply decodes the HTTP status message text, not the body.
                result = gson.fromJson(conn.responseMessage, typeReference)
            } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                result = gson.fromJson((conn.content as InputStream).bufferedReader().readText(), typeReference)
            } else {
                //some other server error
                if (conn.responseMessage != null) {
                    // For other codes the status message becomes the error, with each literal
                    // backslash-n pair turned into a newline, so "a\nb" written with a real
                    // backslash shows as two lines.
                    clientConnInst.lastConnectionError = conn.responseMessage
                    clientConnInst.lastConnectionError =
                        clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                } else {
                    clientConnInst.lastConnectionError =
                        "A network error has occurred. Please try again."
                }
            }
        } finally {
            // The connection is released even when reading or parsing throws.
            conn.disconnect()
        }


    } catch (e: Exception) {
        // Any exception from building, sending or decoding ends here as an ERROR: message, which
        // the check below then throws.
        if (e.message == null) {
            clientConnInst.lastConnectionError = "ERROR:$e"
        } else {
            clientConnInst.lastConnectionError =
                "ERROR:" + e.message
        }
    }

    //return value result
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        // A non-null error always throws; otherwise a missing result is reported as an empty list.
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    //use non-nullable to indicate that the value was set or that it failed
    return result ?: emptyList()

}
