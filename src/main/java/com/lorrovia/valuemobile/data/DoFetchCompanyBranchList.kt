/*
 * Asks the remote service for the branch list of one company and returns it decoded, running on
 * the IO dispatcher. If the launcher is enabled, a POST to its launch endpoint has to report
 * success before anything else is sent. The function then posts the GetCompanyBranchList request
 * over HTTPS, with the shared session attached. Errors are never returned directly: each one is
 * stored in ClientConnection.lastConnectionError and exits the labelled block. The final check
 * then throws it.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun doFetchCompanyBranchList(companyName: String): List<CompanyBranch> = withContext(Dispatchers.IO) {
    // The company name becomes the single CompanyName argument and is written into args through
    // Gson.
    val args = listOf(JsonArg("CompanyName", companyName))
    var rval: List<CompanyBranch>? = null
    // return@request jumps straight to the error check after this block, skipping the rest of the
    // request.
    run request@{
        val serviceName = ValueMobileService.serviceName
        // typeRef.type is the target type Gson uses for each List<CompanyBranch> decoded below.
        val typeRef = CompanyBranchListTypeReference()
        val session = MyApp.instance.userSession
        val hostName = MyApp.instance.vmHostName
        if (MyApp.instance.vmUseHouston) { // launch houston
            val appName = ClientConnection.appName
            val url = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                urlConnection.readTimeout = 10000
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.connect()
                // The placeholder error stands only while the launcher body is read; it is reset
                // to null once the text arrives.
                ClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"
                val rdr = urlConnection.inputStream.bufferedReader(Charsets.UTF_8)
                val str = rdr.readText()
                ClientConnection.lastConnectionError = null
                // Anything not prefixed "Houston Success: " is treated as the launcher's own error
                // message.
                if (!str.startsWith("Houston Success: ")) {
                    ClientConnection.lastConnectionError = str
                    return@request
                }
            } catch (ex: Exception) {
                if (ex.message == null) {
                    ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex
                    return@request
                }
                ClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
                return@request
            } finally {
                urlConnection.disconnect()
            }
        }
        // Reset so a leftover error from an earlier call is not rethrown by this one.
        ClientConnection.lastConnectionError = null
        var urlConnection: HttpsURLConnection? = null
        var httpResponse: Int
        try {
            val gson = GsonBuilder().create()
            val jsonText = buildString {
                append("{")
                append("object:"); append(serviceName)
                if (session != null) {
                    // The session's password is replaced with the cached one on the shared object
                    // itself, then serialized.
                    session.Pwd = "${MyApp.instance.cachedPwd}"
                    append(",session:");
                    append(gson.toJson(session))
                }
                append(",method:"); append("GetCompanyBranchList")
                append(",args:{")
                var argsText = ""
                for (arg: JsonArg in args) {
                    // JSONObject.NULL values are written as the bare token NULL; all others go
                    // through Gson.
                    val argVal = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                    if (argsText.isEmpty())
                        argsText += "${arg.argName}:${argVal}"
                    else
                        argsText += ",${arg.argName}:${argVal}"
                }
                append(argsText)
                append("}")
                append("}")
            }
            // Re-parsing through JSONObject produces the payload for setPostRequestContent.
            // Malformed text throws into the catch.
            val jobj = JSONObject(jsonText)
            val url = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort)
            urlConnection = url.openConnection() as HttpsURLConnection
            // The read timeout is 30 s here, against 10 s for the launcher, since this call waits
            // for the service's answer.
            urlConnection.readTimeout = 30000
            urlConnection.connectTimeout = 10000
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            ClientConnection.setPostRequestContent(urlConnection, jobj)
            urlConnection.connect()
            httpResponse = urlConnection.responseCode
            // now read result
            if (httpResponse == HttpURLConnection.HTTP_OK) { // the http protocol reached the server...
                if (urlConnection.contentType == "application/vnd.android.package-archive") {
                    val in_ = urlConnection.content as InputStream
                    rval = ClientConnection.doWriteAPKUpgradeFile(in_) as List<CompanyBranch>
                } else {
                    val in_ = urlConnection.inputStream
                    val rdr = BufferedReader(InputStreamReader(in_, "UTF-8"))
                    val respBody = rdr.readText()
                    rdr.close()
                    in_.close()
                    val jsonResp = gson.fromJson<JsonObject>(respBody, JsonObject::class.java)
                    // Only an explicit "ok" status is accepted. A missing status puts the whole
                    // body into the error text.
                    if (jsonResp.has("status") && (jsonResp.get("status").asString == "ok")) { // did we get a good status
                        if (jsonResp.has("result")) { // did we get a result message
                            rval = gson.fromJson<List<CompanyBranch>>(gson.toJson(jsonResp.get("result")), typeRef.type)
                        }
                    } else { // status missing or not ok
                        ClientConnection.lastConnectionError = "Server error: " + (jsonResp.get("status")?.asString ?: respBody)
                    }
                }
            } else if (urlConnection.responseCode == HttpURLConnection.HTTP_CREATED) { // raw return
                // A 201 reply carries its JSON in the reason phrase, which is decoded as the list.
                val respBody = urlConnection.responseMessage
                rval = gson.fromJson<List<CompanyBranch>>(respBody, typeRef.type)
            } else if (urlConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED) { // content return
                // A 202 reply is read from the content stream instead of inputStream.
                val respBody = (urlConnection.content as InputStream).bufferedReader().readText()
                rval = gson.fromJson<List<CompanyBranch>>(respBody, typeRef.type)
            } else {
                if (urlConnection.responseMessage != null) { // we got a reason
                    ClientConnection.lastConnectionError = urlConnection.responseMessage
                    // A reason containing the two characters backslash and n is shown with a real
                    // line break there.
                    ClientConnection.lastConnectionError = ClientConnection.lastConnectionError!!.replace("\\n", "\n")
                } else
                    ClientConnection.lastConnectionError = "A network error has occurred. Please try again."
            }
        } catch (ex: Exception) { // request error
            // Same message fallback as the launcher path, but with an ERROR: prefix.
            if (ex.message == null)
                ClientConnection.lastConnectionError = "ERROR:" + ex
            else
                ClientConnection.lastConnectionError = "ERROR:" + ex.message
        } finally {
            urlConnection?.disconnect()
        }
    }
    val branches = rval ?: emptyList()
    // Any error recorded above wins over a decoded list, so partial results are never returned
    // alongside an error.
    if (ClientConnection.lastConnectionError != null)
        throw Exception(ClientConnection.lastConnectionError ?: "")
    branches
}
