/*
 * Fetches display rows for unscanned audit items by posting a JSON method call to the host service
 * and decoding the reply. When the app is set to use a launcher, it first POSTs to the launcher on
 * the host. It only continues if the launcher's reply starts with the success prefix. Both steps
 * report failure through clientConnInst.lastConnectionError: the field is cleared, set by
 * whichever branch fails, and checked at the end so that any recorded message becomes a thrown
 * Exception. A reply that passes the status check but has no result field yields null rather than
 * an error.
 */
package com.lorrovia.valueplusmobile.data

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
import org.json.JSONObject

fun getAssetAuditUnscannedListBlock(auditScanQuery: VPJSONAuditCardScanQuery?): List<VPJSONDisplay>? {

        // A null query is stored as JSONObject.NULL, so the body builder below writes the bare
        // token NULL for it instead of Gson output.
        val objParms = listOf<JsonArg>(
            JsonArg("AuditScanQuery",auditScanQuery ?: JSONObject.NULL)
        )
        val clientConnInst = ValuePlusService.clientConnInst
        val auditServiceName = ValuePlusService.auditServiceName
        val auditMethodName = VPServiceMethods.JSONGetAssetAuditScanUnscannedDetailDisplayList.name
        // The anonymous subclass keeps the full generic type, so the Gson calls below decode into
        // typed VPJSONDisplay elements.
        val resultListType = object : com.lorrovia.valuemobile.data.ClientConnection.TypeReference<List<VPJSONDisplay>>() {}.type

        val userSessionValue = MyApp.instance.userSession
        val vmHostName = MyApp.instance.vmHostName

        var result: List<VPJSONDisplay>?  = null

        // Ask the Houston launcher to start the app before calling the service
        if (MyApp.instance.vmUseHouston){
            val theAppName  = clientConnInst.appName
            val urlString   = "http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + theAppName
            val urlLauncher = URL(urlString)
            var launchUrlConn = urlLauncher.openConnection() as HttpURLConnection
            var launchSuccess = false
            try {
                launchUrlConn.readTimeout = 10000
                launchUrlConn.connectTimeout = 10000
                launchUrlConn.requestMethod = "POST"
                launchUrlConn.connect()
                // This placeholder is cleared once the body has been read. If reading throws, the
                // catch below replaces it.
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val launchResponse = launchUrlConn.inputStream.bufferedReader().readText()
                clientConnInst.lastConnectionError = null
                // Any body without this exact prefix counts as a launch failure, and its text
                // becomes the error message.
                if (!launchResponse.startsWith("Houston Success: ")){
                    clientConnInst.lastConnectionError = launchResponse
                }else{
                    launchSuccess = true
                }
            } catch (e: Exception) { if (e.message == null) clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$e" else clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:${e.message}" } finally { launchUrlConn.disconnect() }
            if (launchSuccess == false){
                val launchError = ValuePlusService.clientConnInst.lastConnectionError
                if (launchError != null) { throw Exception(launchError) }
                return null
            }
        }



        var urlConnection : HttpsURLConnection? = null
        try {
            // The error is reset here so that a stale message from an earlier call cannot trigger
            // the throw at the end.
            clientConnInst.lastConnectionError = null
            //Create connection
            val contentType = "application/json"

            // Create JSON post body...
            val gson = GsonBuilder().create()
            var json = ""
            var sessionString = ""
            if(userSessionValue != null){
                userSessionValue.Pwd = MyApp.instance.cachedPwd.toString()
                sessionString = ",session:${gson.toJson(userSessionValue)}"
            }
            // With a session and a null query, the finished string reads
            // {object:<service>,session:{...},method:JSONGetAssetAuditScanUnscannedDetailDisplayList,args:{AuditScanQuery:NULL}},
            // with unquoted keys, and is then parsed into a JSONObject before posting.
            var parmString = "{object:$auditServiceName$sessionString,method:$auditMethodName,args:{"
            for (parm in objParms) {
                val parmValue = if (parm.argVal == JSONObject.NULL) "NULL" else gson.toJson(parm.argVal)
                // A comma is written only between arguments, so a single argument produces no
                // leading separator.
                if (json.isEmpty()) {
                    json += "${parm.argName}:${parmValue}"
                } else {
                    json += ",${parm.argName}:${parmValue}"
                }
            }
            parmString = "${parmString}${json}}}"
            val jsonBody: JSONObject = JSONObject(parmString)

            val urlString = "https://" + vmHostName + ":" + MyApp.instance.vmHostPort
            val url: URL = URL(urlString)
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.readTimeout = 30000 // milliseconds
            urlConnection.connectTimeout = 10000 // milliseconds
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "$contentType; charset=utf-8")

            clientConnInst.setPostRequestContent(urlConnection, jsonBody)

            urlConnection.connect()

            // ******************************************
            // ** THIS IS WHERE THE ACTUAL READ HAPPENS**
            // ******************************************
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                // Success

                if (urlConnection.contentType == "application/vnd.android.package-archive") {
                    // The APK content type hands the stream to the upgrade-file writer, and its
                    // return value is cast to the result list.
                    result =
                        (clientConnInst.doWriteAPKUpgradeFile(urlConnection.content as InputStream)) as List<VPJSONDisplay>
                } else {

                    val responsebody = urlConnection.inputStream;
                    val responseStreamReader = BufferedReader(InputStreamReader(responsebody, "UTF-8"))
                    val jsonString = responseStreamReader.readText();
                    responseStreamReader.close();
                    responsebody.close();

                    val jsonResult = gson.fromJson(jsonString, JsonObject::class.java)
                    // Only a status of exactly ok counts as success; if the result field is then
                    // missing, result stays null and no error is recorded.
                    if (jsonResult.has("status") && (jsonResult["status"].asString == "ok")) {
                        // Extract data
                        if (jsonResult.has("result")) {
                            // The result element is serialized again and decoded against
                            // resultListType to get typed items.
                            result = gson.fromJson(gson.toJson(jsonResult["result"]), resultListType)
                        }
                    } else {
                        // If status is absent, the whole raw body becomes the message.
                        clientConnInst.lastConnectionError =
                            "Server error: ${jsonResult["status"]?.asString ?: jsonString}"
                    }
                }
            } else {
                if (urlConnection.responseCode == HttpURLConnection.HTTP_CREATED) {
                    // For 201 the list is decoded from the status-line message, not from the body.
                    result = gson.fromJson(urlConnection.responseMessage, resultListType)
                } else {
                    if (urlConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        // For 202 the list is decoded from the response content stream.
                        result = gson.fromJson((urlConnection.content as InputStream).bufferedReader().readText(), resultListType)
                    } else {
                        if (urlConnection.responseMessage != null) {
                            clientConnInst.lastConnectionError = urlConnection.responseMessage
                            // Literal backslash-n pairs in the server message become real line
                            // breaks, so "a\nb" shows as two lines.
                            clientConnInst.lastConnectionError =
                                clientConnInst.lastConnectionError!!.replace(
                                    "\\n",
                                    "\n"
                                )      // Replace all literal \n sequences with line breaks
                        } else {
                            clientConnInst.lastConnectionError =
                                "A network error has occurred. Please try again."
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This catches failures anywhere in building, sending or parsing, and the recorded
            // message makes the function throw at the end.
            if (e.message == null) clientConnInst.lastConnectionError = "ERROR:$e" else clientConnInst.lastConnectionError = "ERROR:${e.message}"
        }
        finally {
            // This runs on every path; urlConnection is still null only if the failure came before
            // the connection was opened.
            urlConnection?.disconnect()
        }


        // LAST STEP...
        val clientConnError = ValuePlusService.clientConnInst.lastConnectionError
        // Any branch that recorded an error surfaces here as an Exception, so result is returned
        // only while the error field stays null.
        if (clientConnError != null) { throw Exception(clientConnError) }
        return  result // If executed, success...
    }
