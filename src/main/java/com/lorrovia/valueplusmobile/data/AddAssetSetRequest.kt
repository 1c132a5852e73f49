/*
 * Sends one VPJSONAssetSet to the asset service as a JSONDoAddAssetSet call and returns the asset
 * set parsed from the reply. When vmUseHouston is set, a launcher on the host is asked first to
 * start the app. The request then goes out as lenient JSON over HTTPS, and a status envelope is
 * read back, with every failure written to the shared connection's lastConnectionError. A failed
 * launch does not throw at once: launcherError skips the request, and a single check at the end
 * throws for launcher, server and network failures alike.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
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

/**
 * Not a suspend function and does blocking network I/O itself, so it must be called off the
 * Android main thread.
 */
fun DoAddAssetSetBlock(
    vpjsonAssetSet: VPJSONAssetSet?)
: VPJSONAssetSet? {

    var returnValue: VPJSONAssetSet? = null
    var ex: Exception? = null

    // A null asset set is sent as JSONObject.NULL, which the loop below writes as a bare NULL,
    // giving args:{JSONAssetSet:NULL}.
    val args = listOf(
        JsonArg("JSONAssetSet", vpjsonAssetSet ?: JSONObject.NULL)
    )

    var clientConnInst = ValuePlusService.clientConnInst
    var assetServiceName: String = ValuePlusService.assetServiceName
    var methodName = VPServiceMethods.JSONDoAddAssetSet.name

    // The anonymous subclass captures the generic type VPJSONAssetSet so Gson can build it from
    // the result JSON.
    val returnType = object: ClientConnection.TypeReference<VPJSONAssetSet>() {}.type
    val session = MyApp.instance.userSession
    // Stays false when no launcher is used, so the request is then always sent.
    var launcherError = false
    val vmHostName =  MyApp.instance.vmHostName

    if(MyApp.instance.vmUseHouston) {
        val houstonUrl = "http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnInst.appName
        val connection = URL(houstonUrl).openConnection() as HttpURLConnection

        try {
            connection.readTimeout = 10000
            connection.connectTimeout = 10000
            connection.requestMethod = "POST"
            connection.connect()

            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val responseText = connection.inputStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = null

            // Any reply not starting with the success prefix is kept as the error text and blocks
            // the request.
            if (!responseText.startsWith("Houston Success: ")) {
                // Error
                clientConnInst.lastConnectionError = responseText
                launcherError = true
            }
        } catch (e: Exception) {
            // Network failures also block the request, recorded as LAUNCH NETWORK ERROR: plus the
            // message, or toString when the message is null.
            launcherError = true
            if(e.message == null) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
            }
            else {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
            }
        } finally {
            connection.disconnect()
        }
    }
    if(launcherError == false) {
        // The error is cleared only inside this branch, so a launcher failure's text survives to
        // the final check, which throws it.
        clientConnInst.lastConnectionError = null
        // The try is an expression: it yields null when the exchange completes and the caught
        // exception otherwise. That exception is turned into error text after the connection is
        // closed.
        ex = try {
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            var argsText = ""
            // The cached password is written into the MyApp session object itself before it is
            // serialised into the request.
            val sessionLine = session?.let {
                session.Pwd = "${MyApp.instance.cachedPwd}"
                ",session:" + gson.toJson(session)
            } ?: ""
            // For service A, no session and a null asset set, the parsed text is
            // {object:A,method:JSONDoAddAssetSet,args:{JSONAssetSet:NULL}}. A session inserts
            // ,session:{...} after A.
            val request = "{object:" + assetServiceName + sessionLine +
                    ",method:" + methodName + ",args:{"

            for (it in args) {
                val parmString =
                    if (it.argVal == JSONObject.NULL) "NULL" else gson.toJson(it.argVal)
                argsText += if (argsText.isEmpty()) {
                    it.argName + ":" + parmString
                } else {
                    "," + it.argName + ":" + parmString
                }
            }

            // org.json's lenient parser accepts the unquoted keys; text it cannot parse throws,
            // and the catch below records the error.
            var requestJsonObject =
                JSONObject(request + argsText + "}}")

            val productUrl = "https://" + vmHostName + ":" + MyApp.instance.vmHostPort
            var statusCode = 0;

            val urlConnection = URL(productUrl).openConnection() as HttpsURLConnection
            try {
                urlConnection.readTimeout = 30000
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8"
                )

                clientConnInst.setPostRequestContent(urlConnection, requestJsonObject)

                urlConnection.connect()
                // Reading responseCode sends the request and blocks until the reply headers arrive
                // or the timeouts expire.
                statusCode = urlConnection.responseCode

                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    val contentType = urlConnection.contentType
                    // An APK content type means an upgrade package arrived instead of data, so the
                    // stream goes to doWriteAPKUpgradeFile.
                    if (contentType == "application/vnd.android.package-archive") {  // Download of APK mobile upgrade
                        returnValue = clientConnInst.doWriteAPKUpgradeFile(urlConnection.content as InputStream) as VPJSONAssetSet
                    } else {
                        val inputStream = urlConnection.inputStream
                        val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        val response = bufferedReader.readText()
                        bufferedReader.close()
                        inputStream.close()

                        val status = gson.fromJson(response, JsonObject::class.java)
                        // The status must be exactly ok; an ok envelope without result returns
                        // null with no error. Any other status records Server error: plus that
                        // status, or the whole response when no status key exists.
                        if (status.has("status") && (status["status"].asString == "ok")) {
                            if (status.has("result")) {
                                val strJson: String = gson.toJson(status["result"])
                                returnValue =
                                    gson.fromJson<VPJSONAssetSet?>(strJson, returnType)
                            }
                        } else {
                            clientConnInst.lastConnectionError =
                                "Server error: ${status["status"]?.asString ?: response}"
                        }
                    }
                } else if (urlConnection.responseCode == HttpsURLConnection.HTTP_CREATED) {
                    // A 201 reply is parsed from the HTTP status message, and a 202 reply from the
                    // response body.
                    returnValue = gson.fromJson<VPJSONAssetSet?>(urlConnection.responseMessage, returnType)
                } else if (urlConnection.responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    returnValue = gson.fromJson<VPJSONAssetSet?>((urlConnection.content as InputStream).bufferedReader().readText(), returnType)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    if(urlConnection.responseMessage!=null){
                        clientConnInst.lastConnectionError = "${urlConnection.responseMessage}"
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError?.replace("\\n","\n")
                    }
                    else {
                        clientConnInst.lastConnectionError =
                            "A network error has occurred. Please try again."
                    }
                }
            } finally {
                urlConnection.disconnect()
            }
            null
        } catch (e: Exception) {
            e
        }

        // Any caught exception discards returnValue, even one already parsed, and records an
        // ERROR: message.
        if (ex != null) {
            returnValue = null
            if(ex.message == null) {
                clientConnInst.lastConnectionError = "ERROR:" + ex
            }
            else {
                clientConnInst.lastConnectionError = "ERROR:" + ex.message
            }
        }
    }

    // Launcher, server-status, HTTP and exception failures all leave text here, so none of them
    // returns normally.
    if(ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    } else {
        return returnValue
    }
}
