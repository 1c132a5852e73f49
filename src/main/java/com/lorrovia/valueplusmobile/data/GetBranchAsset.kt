/*
 * Fetches one VPAsset for an asset number and tracking number as an extension of ValuePlusService,
 * running its blocking network work on the IO dispatcher. When the app's vmUseHouston flag is set,
 * it first POSTs to a launcher URL on the same host and continues only if the reply starts with
 * "Houston Success: ". It then POSTs a JSON request naming the asset service object, the
 * GetBranchAsset method, the user session and the arguments to the HTTPS host port, and decodes
 * the reply by status code. Both stages report failure only through the shared lastConnectionError
 * field of the client connection, which is checked at the end and turned into a thrown Exception.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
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

@Throws(Exception::class)
suspend fun ValuePlusService.getBranchAssetBlock(AssetNo: String?, TrackingNo: String?): VPAsset? = withContext(Dispatchers.IO) {
    // A null argument is stored as JSONObject.NULL, so the request builder below writes it as the
    // bare token NULL instead of running it through Gson.
    val args = listOf(
        JsonArg("AssetNo", AssetNo ?: JSONObject.NULL),
        JsonArg("TrackingNo", TrackingNo ?: JSONObject.NULL)
    )

    val serviceClientConnection = ValuePlusService.clientConnInst
    val objectName = ValuePlusService.assetServiceName
    val method = VPServiceMethods.GetBranchAsset.name
    val outputType = object : ClientConnection.TypeReference<VPAsset>() {}.type
    val userSession = MyApp.instance.userSession
    var result: VPAsset? = null

    val hostName = MyApp.instance.vmHostName

    // any failure leaves result null and the reason in lastConnectionError
    run request@{
        // Any launcher failure leaves bHoustonSuccess false, so the request below is skipped and
        // the launcher's error text is what gets thrown.
        if (MyApp.instance.vmUseHouston) {
            val houstonURLPrefix = "/DSLaunch/launch?app="
            val houstonUrl = "http://" + hostName + ":" + MyApp.instance.vmHoustonPort + houstonURLPrefix + serviceClientConnection.appName
            val connection = URL(houstonUrl).openConnection() as HttpURLConnection
            var bHoustonSuccess: Boolean = false

            try {

                connection.run {
                    setReadTimeout(10000) /* milliseconds */
                    setConnectTimeout(10000) /* milliseconds */
                    setRequestMethod("POST")
                }

                connection.connect()
                serviceClientConnection.lastConnectionError = "Unknown launcher error. Possible network error"

                val res = connection.inputStream.bufferedReader().readText()
                serviceClientConnection.lastConnectionError = null

                // see if "Houston Success" in returned string
                if (res.startsWith("Houston Success: ")) {
                    bHoustonSuccess = true

                } else {
                    serviceClientConnection.lastConnectionError = res
                }

            } catch (e: Exception) {
                if (e.message == null) {
                    serviceClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
                } else {
                    serviceClientConnection.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                }
            } finally {
                connection.disconnect()
            }

            if (!bHoustonSuccess) {
                return@request
            }
        }

        // This clears any error left by an earlier call, so the check at the end sees only what
        // this request sets.
        serviceClientConnection.lastConnectionError = null

        try {
            val gson = GsonBuilder().create()

            var argsString = ""
            // The session is added only when one exists; otherwise the request carries just
            // object, method and args.
            val sessionString = if (userSession != null) {
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                ",session:" + gson.toJson(userSession)
            } else {
                ""
            }
            // Keys are left unquoted, which the lenient org.json parser accepts. For AssetNo "A1"
            // and a null TrackingNo the text ends in args:{AssetNo:"A1",TrackingNo:NULL}}.
            val requestHead = "{object:" + objectName + sessionString + ",method:" + method + ",args:{"

            for (arg in args) {
                val argVal = if (arg.argVal == JSONObject.NULL) { "NULL" } else { gson.toJson(arg.argVal) }
                if (argsString.isEmpty()) {
                    argsString = argsString + arg.argName + ":" + argVal
                } else {
                    argsString = argsString + "," + arg.argName + ":" + argVal
                }
            }
            val jsonObj = JSONObject(requestHead + argsString + "}}")

            val fullURL = "https://$hostName:${MyApp.instance.vmHostPort}"
            val serverUrl = URL(fullURL)

            val connection = serverUrl.openConnection() as HttpsURLConnection
            try {
                connection.run {
                    // Reads may take up to 30 seconds here, against 10 seconds for the launcher
                    // call.
                    setReadTimeout(30000) /* milliseconds */
                    setConnectTimeout(10000) /* milliseconds */
                    setRequestMethod("POST")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }

                // add POST CONTENT
                serviceClientConnection.setPostRequestContent(connection, jsonObj)

                connection.connect()

                val mStatus: Int = connection.responseCode
                when (mStatus) {
                    HttpsURLConnection.HTTP_OK -> {

                        // The content type must equal the package-archive type exactly, so a value
                        // carrying a charset suffix falls into the JSON branch. The upgrade result
                        // is cast to VPAsset and throws if it is anything else.
                        if (connection.getContentType().equals("application/vnd.android.package-archive")) { // ApkUpgrade Flow
                            val responseObj = connection.content as InputStream
                            result = serviceClientConnection.doWriteAPKUpgradeFile(responseObj) as VPAsset

                        } else {    // generic response - VP call
                            val inputStream = connection.inputStream
                            val inp = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                            val res = inp.readText()
                            inp.close()
                            inputStream.close()

                            val aResult = gson.fromJson(res, JsonObject::class.java)

                            // Success requires a "status" member whose string value is exactly
                            // "ok". With that status but no "result" member, the call returns null
                            // without setting an error.
                            val bStatusOk = aResult.has("status") && (aResult.get("status").asString == "ok")
                            if (bStatusOk) {

                                // SUCCESS RETURN OBJECT 200 OK plus {"result":{.....

                                if (aResult.has("result")) {
                                    val resultJson = gson.toJson(aResult.get("result"))
                                    result = gson.fromJson<VPAsset>(resultJson, outputType)
                                }
                            } else {
                                // When "status" is missing, the whole response body is used as the
                                // error text.
                                serviceClientConnection.lastConnectionError = "Server error: " + (aResult.get("status")?.asString ?: res)
                            }
                        }
                    }

                    HttpsURLConnection.HTTP_CREATED -> {
                        val responseObj = connection.responseMessage
                        // On 201 the asset is parsed from the HTTP reason phrase, not from the
                        // body.
                        result = gson.fromJson<VPAsset>(responseObj, outputType)
                    }

                    HttpsURLConnection.HTTP_ACCEPTED -> {
                        val responseObj = (connection.content as InputStream).bufferedReader().readText()
                        result = gson.fromJson<VPAsset>(responseObj, outputType)
                    }

                    else -> if (connection.responseMessage != null) {
                        serviceClientConnection.lastConnectionError = connection.responseMessage
                        // This turns literal backslash-n sequences in the server's message into
                        // real line breaks.
                        serviceClientConnection.lastConnectionError = serviceClientConnection.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        serviceClientConnection.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } finally {
                connection.disconnect()
            }

        } catch (e: Exception) {
            if (e.message == null) {
                serviceClientConnection.lastConnectionError = "ERROR:" + e
            } else {
                serviceClientConnection.lastConnectionError = "ERROR:" + e.message
            }
        }
    }

    // A non-null error always wins, even if result was partly set before a later failure.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    result
}
