/*
 * Posts an audit card and its location list to the audit service on the IO dispatcher, then
 * decodes the reply into a list of locations. When Houston is enabled, a launcher POST runs first,
 * and any launch failure skips the service call. The request is built as a JSON-like string of
 * object, optional session, method and args, then parsed into a JSONObject and posted over HTTPS.
 * Every failure is written to clientConnInst.lastConnectionError, and the function throws if that
 * shared field is non-null at the end.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

suspend fun JSONDoAddNewHHLocationListBlock(AuditCard: String, LocationList: List<VPJSONLocation>) = withContext(Dispatchers.IO) {
    // The arguments are serialized into the args object in this order.
    var listJSON = listOf<JsonArg>(
        JsonArg("AuditCard", AuditCard),
        JsonArg("HHLocationList", LocationList))
    val clientConnInst = ValuePlusService.clientConnInst
    val serviceName = ValuePlusService.auditServiceName
    val method = VPServiceMethods.JSONDoAddANewHHLocationList.name
    val returnTypeToken = HHLocationListTypeReference()
    val session = MyApp.instance.userSession
    var vmHostName = MyApp.instance.vmHostName
    var returnResults: List<VPJSONLocation>? = null

    // The label lets return@request abandon the request early while still reaching the error check
    // at the end.
    run request@{
        // Use Houston
        if (MyApp.instance.vmUseHouston) {
            val appName = clientConnInst.appName
            // The launcher uses plain HTTP on the Houston port and names the app in the query
            // string.
            val url = URL("http://${vmHostName}:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=${appName}")
            val houstonConnection = url.openConnection() as HttpURLConnection
            try {
                houstonConnection.readTimeout = 10000 // milliseconds
                houstonConnection.connectTimeout = 10000 // milliseconds
                houstonConnection.requestMethod = "POST"

                houstonConnection.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"

                val inputReader = houstonConnection.inputStream
                val response: String = inputReader.bufferedReader().readText() // defaults to UTF-8
                clientConnInst.lastConnectionError = null
                // A reply that does not begin with "Houston Success: " becomes the error text
                // itself, and the service call is skipped.
                if (!response.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = response
                    return@request
                }
            }
            catch (e : Exception) {
                // Falls back to the exception's toString when it has no message, so the error text
                // always names the cause.
                if (e.message == null)
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:${e}"
                else
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:${e.message}"
                return@request
            }
            finally {
                // Always disconnect
                houstonConnection.disconnect()
            }
        }
        // END Use Houston

        clientConnInst.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()
            var requestString = ""
            if (session != null) {
                // Overwrites the password on the shared session object with the cached password
                // before it is serialized.
                session.Pwd = MyApp.instance.cachedPwd.toString()
                // The leading comma lets the session slot in directly after the object name.
                requestString = ",session:${gson.toJson(session)}"
            }
            // Keys and the service and method names are unquoted, so the string relies on
            // org.json's lenient parser. An example result is
            // {object:Svc,session:{...},method:JSONDoAddANewHHLocationList,args:{AuditCard:"A1",HHLocationList:[...]}}.
            requestString = "{object:${serviceName}${requestString},method:${method},args:{"
            var arg = ""
            for (item in listJSON) {
                var jsonItemVal = ""
                // A JSONObject.NULL argument is written as a bare NULL token instead of being
                // passed to Gson.
                if (item.argVal != JSONObject.NULL)
                    jsonItemVal = gson.toJson(item.argVal)
                else
                    jsonItemVal = "NULL"
                // Commas go only between arguments, so the first argument has none.
                if (arg.length == 0)
                    arg += "${item.argName}:${jsonItemVal}"
                else
                    arg += ",${item.argName}:${jsonItemVal}"
            }
            // Closes the args object and then the outer object.
            requestString += arg + "}}"

            // Throws on a malformed string, which the outer catch turns into an ERROR: message.
            val requestObj = JSONObject(requestString)

            val url = URL("https://${vmHostName}:${MyApp.instance.vmHostPort}")

            val connection = url.openConnection() as HttpsURLConnection
            try {
                // The read timeout (30 s) is longer than the connect timeout (10 s), which leaves
                // the server time to process the list.
                connection.readTimeout = 30000 // milliseconds
                connection.connectTimeout = 10000 // milliseconds
                connection.requestMethod = "POST"
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                // clientConnInst writes the parsed request as the POST body.
                clientConnInst.setPostRequestContent(connection, requestObj)
                connection.connect()
                // Only 200, 201 and 202 can produce results; any other code records an error.
                val responseCode = connection.responseCode

                //when "OK"
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    //Is it an APK file?
                    if (connection.contentType == "application/vnd.android.package-archive") {
                        // -- Return an apk file in an inputStream
                        val apk  = connection.content as InputStream
                        // An APK response is passed to doWriteAPKUpgradeFile, and its result is
                        // cast to the location list type.
                        returnResults = clientConnInst.doWriteAPKUpgradeFile(apk) as List<VPJSONLocation>
                    }
                    else {
                        val inputReader = connection.getInputStream()
                        val reader = BufferedReader(InputStreamReader(inputReader, "UTF-8"))
                        val res = reader.readText()
                        reader.close()
                        inputReader.close()
                        val resultObj = gson.fromJson(res, JsonObject::class.java)
                        var status = false
                        // The reply counts as successful only if a "status" field equals "ok"; a
                        // missing status is treated as failure.
                        if (resultObj.has("status")) {
                            if (resultObj.get("status").asString.equals("ok"))
                                status = true
                        }
                        if (status) {
                            // A successful reply without "result" leaves returnResults null, which
                            // later becomes an empty list.
                            if (resultObj.has("result")) {
                                // Re-serializes the result element so Gson can decode it with the
                                // list type token.
                                val strResult = gson.toJson(resultObj.get("result"))
                                returnResults = gson.fromJson<List<VPJSONLocation>>(strResult, returnTypeToken.type)
                            }
                        } else {
                            // For example, {"status":"denied"} gives "Server error: denied". If
                            // status is absent, the whole body is used.
                            clientConnInst.lastConnectionError =
                                "Server error: ${resultObj.get("status")?.asString ?: res}"
                        }
                    }
                } else if (connection.responseCode.equals(HttpURLConnection.HTTP_CREATED)) {
                    // For 201, the HTTP status message line is decoded, not the response body.
                    returnResults = gson.fromJson<List<VPJSONLocation>>(connection.responseMessage, returnTypeToken.type)
                } else if (connection.responseCode.equals(HttpURLConnection.HTTP_ACCEPTED)) {
                    // For 202, the body read from the content stream is decoded.
                    returnResults = gson.fromJson<List<VPJSONLocation>>((connection.content as InputStream).bufferedReader().readText(), returnTypeToken.type)
                } else {
                    // Other codes use the status message as the error, turning literal \n
                    // sequences into real newlines.
                    if (connection.responseMessage != null) {
                        clientConnInst.lastConnectionError = connection.responseMessage
                        clientConnInst.lastConnectionError =
                            clientConnInst.lastConnectionError!!.replace("\\n", "\n") // unescape newlines
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            }
            finally {
                // Disconnects whether the request succeeded or threw.
                connection.disconnect()
            }
        } catch (ex: Exception) {
            // Failures while building, sending or decoding get an ERROR: prefix, or the
            // exception's toString when it has no message.
            if (ex.message == null)
                clientConnInst.lastConnectionError = "ERROR:${ex.toString()}"
            else
                clientConnInst.lastConnectionError = "ERROR:${ex.message}"
        }
    }
    // A missing result becomes an empty list.
    if (returnResults == null)
        returnResults = listOf<VPJSONLocation>()


    // An error recorded on either the Houston path or the service path is raised here as an
    // Exception carrying that text.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
}
