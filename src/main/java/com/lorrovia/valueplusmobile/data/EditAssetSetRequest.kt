/*
 * Sends one edit-asset-set call to the remote asset service and returns the asset set decoded from
 * the server's reply. When the app is configured for it, a launcher POST over HTTP must report
 * success first, and any launcher failure ends the call early. The request body is JSON text built
 * by hand from the service object, the optional user session, the method and its arguments, and is
 * posted over HTTPS to the configured host and port. Every failure path stores a message in the
 * shared lastConnectionError of the client connection, and after the attempt that message is
 * turned into a thrown exception.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.Gson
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
 * A null argument is still sent, written as NULL in the request text. The result can be null
 * without any error, for example when an ok reply has no result field.
 */
suspend fun DoEditAssetSetBlock(jsonAssetSet : VPJSONAssetSet?): VPJSONAssetSet? {
    val argList = listOf(
        JsonArg("JSONAssetSet", jsonAssetSet ?: JSONObject.NULL)
    )

    val clientConnInst = ValuePlusService.clientConnInst
    val objectName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.JSONDoEditAssetSet.name
    // The anonymous subclass keeps the generic type, so Gson can decode the result as
    // VPJSONAssetSet.
    val returnType  = object : ClientConnection.TypeReference<VPJSONAssetSet>() {}.type
    val appUserSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName

    // The run block yields the decoded set or null. Early exits use return@run so that the error
    // check after the block still runs.
    val assetSet: VPJSONAssetSet? = run {
        if (MyApp.instance.vmUseHouston) {
            //=================================
            // We will do a houston launch
            //=================================
            val launchUrl = "http://" + vmHostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + clientConnInst.appName
            val launchURL = URL(launchUrl)
            val urlConnection = launchURL.openConnection() as HttpURLConnection
            try {
                urlConnection.readTimeout = 10000
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val inputStream = urlConnection.inputStream
                val launchMessage =
                    inputStream.bufferedReader().readText()  // defaults to UTF-8
                clientConnInst.lastConnectionError = null
                // Any reply that does not start with the success prefix is stored whole as the
                // error text.
                if (!launchMessage.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = launchMessage
                    return@run null
                }
            } catch (e: Exception) {
                // An exception with no message falls back to its toString, so the error text is
                // never just the prefix.
                if (e.message == null)
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$e"
                else
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
                return@run null
            } finally {
                urlConnection.disconnect()
            }
        }
        // Cleared here so that an error left by an earlier call cannot make the final check throw.
        clientConnInst.lastConnectionError = null

        try {
            var gson: Gson
            gson = GsonBuilder().create()
            var sessionObjectStr = ""
            // The session password is refreshed from the cached value before serialization. With
            // no session, the session field is left out of the request entirely.
            if (appUserSession != null) {
                appUserSession.Pwd = "${MyApp.instance.cachedPwd}"
                sessionObjectStr = ",session:" + gson.toJson(appUserSession)
            }

            var paramsStr: String = ""
            var curArgStr: String
            // Arguments are joined with commas and no leading comma. Two arguments a and b give
            // "a:<json>,b:<json>".
            for (curArg in argList) {
                var curArgValStr : String = "NULL"
                if (curArg.argVal != JSONObject.NULL)
                    curArgValStr = gson.toJson(curArg.argVal)
                if (paramsStr.length == 0) {
                    curArgStr = "${curArg.argName}:${curArgValStr}"
                    paramsStr = paramsStr + curArgStr
                    continue
                }
                curArgStr = ",${curArg.argName}:${curArgValStr}"
                paramsStr += curArgStr
            }
            // Keys are unquoted, and org.json's JSONObject accepts unquoted names when parsing.
            // With the single argument the text is
            // {object:...,method:...,args:{JSONAssetSet:{...}}}.
            val reqContentStr = "{object:${objectName}${sessionObjectStr},method:${methodName},args:{${paramsStr}}}"
            val jsonObject = JSONObject(reqContentStr)

            val resourceUrl = "https://" + vmHostName + ":" + MyApp.instance.vmHostPort
            val urlConnection : HttpsURLConnection
            val requestURL = URL(resourceUrl)

            urlConnection = requestURL.openConnection() as HttpsURLConnection
            var returnObject: Any? = null
            try {
                urlConnection.readTimeout = 30000
                urlConnection.connectTimeout = 10000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                // The body is written before connect() and before responseCode is read, because
                // reading the response is what sends the request.
                clientConnInst.setPostRequestContent(urlConnection, jsonObject)
                urlConnection.connect()
                val responseCode: Int = urlConnection.responseCode
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    val contentTypeStr = urlConnection.getContentType()
                    // An APK content type means the server answered with an upgrade package
                    // instead of JSON. The stream is handed to doWriteAPKUpgradeFile.
                    if (contentTypeStr == "application/vnd.android.package-archive") {
                        // APK upgrade download
                        val contentInputStream = urlConnection.getContent()
                        returnObject = clientConnInst.doWriteAPKUpgradeFile(contentInputStream as InputStream)
                        return@run returnObject as VPJSONAssetSet
                    }

                    val inputStream = urlConnection.inputStream
                    val reader = InputStreamReader(inputStream, "UTF-8")
                    val bufferedReader = BufferedReader(reader)
                    val jsonStr = bufferedReader.readText()
                    bufferedReader.close()
                    inputStream.close()
                    val jobj: JsonObject = gson.fromJson(jsonStr, JsonObject::class.java)
                    // Only a status of "ok" counts as success. Any other status records "Server
                    // error: " plus that status, or plus the raw reply when status is absent.
                    if (jobj.has("status") && (jobj.get("status").asString == "ok")) {
                        if (jobj.has("result")) {
                            // The result element is serialized again and decoded through
                            // returnType to get a typed object.
                            var resJsonStr = gson.toJson(jobj.get("result"))
                            returnObject = gson.fromJson<Any>(resJsonStr, returnType)
                        }
                    } else
                        clientConnInst.lastConnectionError = "Server error: " + (jobj.get("status")?.asString ?: jsonStr)
                } else {
                    // Replies with code 201 or 202 are decoded directly from the response message
                    // or body, without the status wrapper.
                    if (urlConnection.responseCode==HttpURLConnection.HTTP_CREATED) {
                        var resStr = urlConnection.responseMessage
                        return@run gson.fromJson<VPJSONAssetSet>(resStr, returnType)
                    } else if (urlConnection.responseCode==HttpURLConnection.HTTP_ACCEPTED) {
                        var resData = (urlConnection.content as InputStream).bufferedReader().readText()

                        return@run gson.fromJson<VPJSONAssetSet>(resData, returnType)
                    } else {
                        // Other errors from the server come back in the response message.
                        if (urlConnection.responseMessage != null) {
                            clientConnInst.lastConnectionError = urlConnection.responseMessage
                            // Literal backslash-n sequences in the message become real line
                            // breaks.
                            clientConnInst.lastConnectionError =
                                clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                        } else {
                            // Don't know what happened
                            clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                        }
                    }
                }
            } finally {
                // The finally block disconnects on every path, including the early returns from
                // the run block.
                urlConnection.disconnect()
            }
            returnObject as VPJSONAssetSet?
        } catch (e: Exception) {
            if (e.message == null)
                clientConnInst.lastConnectionError = "ERROR:$e"
            else
                clientConnInst.lastConnectionError = "ERROR:" + e.message
            null
        }
    }
    // The error is read back from the shared connection object, so it holds whatever this call
    // last stored. A null result with no stored error is returned without an exception.
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    return assetSet
}
