/*
 * Sends one asset query to the remote asset service's JSONGetAssetList method over HTTPS and
 * returns the decoded list of VPAsset. When the launcher flag is set, it first posts to the
 * launcher endpoint and goes on only if that succeeds. It then builds a JSON envelope holding the
 * object name, the optional session and the arguments, posts it, and decodes the reply according
 * to status code and content type. Every failure is written to the shared
 * ValuePlusService.clientConnInst.lastConnectionError instead of being thrown on the spot, and the
 * final check turns any recorded text into a single thrown Exception.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Returns null when the server answers with status ok but no result field; otherwise any recorded
 * error text is rethrown as a plain Exception.
 */
@Throws(Exception::class)
suspend fun getAssetListBlock(
    AssetQuery: VPJSONAssetQuery?,

    ): List<VPAsset>? {
    var result: List<VPAsset>? = null
    val myArgs: MutableList<JsonArg> = mutableListOf<JsonArg>()
    // A null query is stored as JSONObject.NULL so the argument loop below writes the bare token
    // NULL instead of passing it through Gson.
    myArgs.add(
        JsonArg(
            "JSONAssetQuery",
            if (AssetQuery == null) JSONObject.NULL else AssetQuery
        )
    )
    val cConn = ValuePlusService.clientConnInst
    val objectName = ValuePlusService.assetServiceName
    val method = VPServiceMethods.JSONGetAssetList.name
    // The anonymous subclass keeps the full generic type List<VPAsset> as outType, which Gson
    // needs to build typed list elements.
    val typ = object: ClientConnection.TypeReference<List<VPAsset>>(){}
    val outType = typ.type
    val userSession =
        MyApp.instance.userSession
    val host = MyApp.instance.vmHostName

    // When enabled, ask the launcher service to start the app first; a failed launch skips the request
    var launcherOk = true
    if (MyApp.instance.vmUseHouston) {
        val applicationName = cConn.appName

        val params = "?app=$applicationName"

        val url = URL("http://$host:${MyApp.instance.vmHoustonPort}/DSLaunch/launch$params")

        val dsLaunchConn = url.openConnection() as HttpURLConnection
        try {
            dsLaunchConn.readTimeout = 10_000
            dsLaunchConn.connectTimeout = 10_000
            dsLaunchConn.requestMethod = "POST"
            dsLaunchConn.connect()

            cConn.lastConnectionError = "Unknown launcher error. Possible network error"
            val response = dsLaunchConn.inputStream.bufferedReader().readText()
            // Getting here means the body was read, so the placeholder is cleared; a reply without
            // the success prefix becomes the error text itself.
            cConn.lastConnectionError = null
            if (!response.startsWith("Houston Success: ")) {
                cConn.lastConnectionError = response
                launcherOk = false
            }
        } catch (e: Exception) {
            cConn.lastConnectionError = if (e.message != null) "LAUNCH NETWORK ERROR:${e.message}" else "LAUNCH NETWORK ERROR:$e"
            launcherOk = false
        } finally {
            dsLaunchConn.disconnect()
        }
    }

    var mConnection: HttpsURLConnection? = null
    if (launcherOk) {
        // Cleared so that an error left by an earlier call cannot make this call throw at the
        // final check.
        cConn.lastConnectionError = null
        try {
            val mapper = GsonBuilder().create()
            var sessionArg = ""
            if (userSession != null) {
                // The cached password is copied into the session object just before it is
                // serialized, so the session sent carries it.
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                sessionArg = ",session:${mapper.toJson(userSession)}"
            }
            var argsList = ""
            for (arg in myArgs) {
                val argStr =
                    if (arg.argVal == JSONObject.NULL) "NULL" else mapper.toJson(arg.argVal)
                // Arguments are joined as name:value pairs separated by commas, for example
                // JSONAssetQuery:NULL for a null query.
                if (argsList.length > 0) argsList += ","
                argsList += "${arg.argName}:$argStr"
            }
            val requestJSON =
                JSONObject("{object:$objectName" + sessionArg + ",method:$method,args:{$argsList}}")

            mConnection =
                URL("https://$host:${MyApp.instance.vmHostPort}").openConnection() as HttpsURLConnection
            mConnection.readTimeout = 30000
            mConnection.connectTimeout = 10000
            mConnection.requestMethod = "POST"
            mConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            cConn.setPostRequestContent(mConnection, requestJSON)
            mConnection.connect()
            val responseCode = mConnection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A package-archive content type means the server sent an app upgrade instead of
                // data, so the stream goes to the connection's upgrade writer.
                if (mConnection.contentType == "application/vnd.android.package-archive") {
                    cConn.apply {
                        result = doWriteAPKUpgradeFile(mConnection.content as InputStream) as List<VPAsset>
                    }
                } else {
                    val ir = mConnection.inputStream
                    var mResp: String
                    ir.bufferedReader().use {
                        mResp = it.readText()
                    }
                    val jsonResponse = mapper.fromJson(mResp, JsonObject::class.java)
                    if (jsonResponse.has("status") && (jsonResponse.get("status").asString == "ok")) {
                        if (jsonResponse.has("result")) {
                            // The result element is turned back into JSON text and decoded again
                            // so Gson can build the generic outType.
                            result = mapper.fromJson(
                                mapper.toJson(jsonResponse.get("result")),
                                outType
                            )
                        }
                    } else cConn.lastConnectionError =
                        "Server error: " + (jsonResponse.get("status")?.asString ?: mResp)

                }
            } else if (mConnection.responseCode == HttpURLConnection.HTTP_CREATED)
                // For 201 the list is decoded from the HTTP status message rather than the body;
                // for 202 it is read from the content stream.
                result = mapper.fromJson(mConnection.responseMessage, outType)
            else if (mConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED)
                result = mapper.fromJson((mConnection.content as InputStream).bufferedReader().readText(), outType)
            else {
                if (mConnection.responseMessage != null) {
                    cConn.lastConnectionError = mConnection.responseMessage
                    // Literal backslash-n pairs become real line breaks, so Bad\nInput shows as
                    // two lines.
                    cConn.lastConnectionError =
                        cConn.lastConnectionError!!.replace("\\n", "\n")
                } else cConn.lastConnectionError =
                    "A network error has occurred. Please try again."

            }
        } catch (e: Exception) {
            // Any exception, including a malformed envelope or unreadable reply, becomes an ERROR:
            // message so it comes out through the final check.
            cConn.lastConnectionError =
                if (e.message != null) "ERROR:${e.message}" else "ERROR:$e"
        } finally {
            mConnection?.disconnect()
        }
    }

    // Check errors
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)

    return result
}
