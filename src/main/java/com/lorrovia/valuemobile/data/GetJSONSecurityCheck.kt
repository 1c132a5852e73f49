/*
 * Asks the server whether the current user may call a given service method and returns its Boolean
 * verdict. When vmUseHouston is set, it first POSTs to the launcher and throws unless the reply
 * starts with "Houston Success: ". It then builds a CheckSecurity call as JSON text, POSTs it over
 * HTTPS to vmHostName:vmHostPort and reads the answer according to the status code.
 * ClientConnection.lastConnectionError is the shared error slot: each failure writes it and the
 * function throws it as an Exception, while a clean reply without a result returns false.
 */
package com.lorrovia.valuemobile.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

internal suspend fun getJSONSecurityCheck(callServiceName: String, callMethodName: String) : Boolean {

    val gsonBuilder: GsonBuilder = GsonBuilder()
    val gson: Gson = gsonBuilder.create()

    val args: MutableList<JsonArg> = mutableListOf()
    // A missing user name is stored as JSONObject.NULL so that the argument loop writes it as the
    // bare literal NULL instead of gson output.
    args.add(JsonArg("UserName", MyApp.instance.userName ?: JSONObject.NULL))
    args.add(JsonArg("ServiceName", callServiceName))
    args.add(JsonArg("MethodName", callMethodName))

    val client = ClientConnection
    val serviceName = ValueMobileService.serviceName

    val type: Type = object : TypeToken<Boolean>() {}.type // full generic type of the expected result

    val userSession = MyApp.instance.userSession

    val hostName = MyApp.instance.vmHostName
    val urlString: String

    if (MyApp.instance.vmUseHouston) {
        val appName = client.appName
        urlString = "http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?" + "app=" + appName
        val url = URL(urlString)
        val urlConnection = url.openConnection()

        val httpURLConnection = urlConnection as HttpURLConnection
        try {
            httpURLConnection.setReadTimeout(10000 /* milliseconds */)
            httpURLConnection.setConnectTimeout(10000 /* milliseconds */)
            httpURLConnection.setRequestMethod("POST")
            httpURLConnection.connect()
            client.lastConnectionError = "Unknown launcher error. Possible network error"
            //read the result from the launcher
            val stream : InputStream = httpURLConnection.inputStream
            val launchReply : String = stream.bufferedReader().readText()
            client.lastConnectionError = null
            // Any launcher reply without this prefix becomes the error text thrown below.
            if (!launchReply.startsWith("Houston Success: ")) {
                client.lastConnectionError = launchReply
            }
        } catch (ex : Exception) {
            if ( ex.message == null) {
                client.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex
            } else {
                client.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
            }
        } finally {
            httpURLConnection.disconnect()
        }
        // a failed launch is reported as an error
        if (client.lastConnectionError != null) {
            throw Exception(client.lastConnectionError)
        }
    }
    // Cleared so that the checks after the request see only errors from this call.
    client.lastConnectionError = null
    var httpsURLConnection: HttpsURLConnection? = null
    try {
        var objUrl: URL?
        var urlConnection: URLConnection?

        var responseMessage: String? = ""
        var resultCode: Int?

        var objectName = serviceName
        var session = ""
        // When a session exists, its Pwd is refreshed from cachedPwd and the whole session is
        // serialized after the object name, so the text reads object:<serviceName>,session:{...}
        // with session as a sibling key.
        if (userSession != null) {
            userSession.Pwd = MyApp.instance.cachedPwd.toString()
            session = ",session:" + gson.toJson(userSession)
        }
        objectName += session

        var endUrl: String
        var jsonString = "{object:$objectName,method:CheckSecurity,args:{"

        var argVal: String
        var argJSList: String = ""
        // Joins name:value pairs with commas. For user ann, service Orders and method List, the
        // text becomes
        // {object:<serviceName>,method:CheckSecurity,args:{UserName:"ann",ServiceName:"Orders",MethodName:"List"}}.
        for (jsonArg: JsonArg in args) {
            if ( jsonArg.argVal == JSONObject.NULL ) {
                argVal = "NULL"
            } else {
                argVal = gson.toJson(jsonArg.argVal)
            }
            if ( argJSList.length == 0) {
                argJSList += jsonArg.argName + ":" + argVal
            } else {
                argJSList += "," + jsonArg.argName + ":" + argVal
            }
        }
        jsonString += argJSList

        jsonString += "}}"

        // org.json accepts the unquoted keys, and the parsed object is passed to
        // client.setPostRequestContent before connecting.
        val requestContent: JSONObject = JSONObject(jsonString)

        endUrl = "https://" + hostName + ":" + MyApp.instance.vmHostPort
        objUrl = URL(endUrl)
        urlConnection = objUrl.openConnection()
        httpsURLConnection = urlConnection as HttpsURLConnection

        //set TimeOut for connection
        httpsURLConnection.setReadTimeout(30000 /* milliseconds */)
        httpsURLConnection.setConnectTimeout(10000 /* milliseconds */)
        httpsURLConnection.setRequestMethod("POST")
        httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        client.setPostRequestContent(httpsURLConnection, requestContent)
        httpsURLConnection.connect()

        //read the result from the server
        resultCode = httpsURLConnection.responseCode

        if (resultCode == HttpURLConnection.HTTP_OK) {
            // An APK content type is handed to client.doWriteAPKUpgradeFile, and its result, cast
            // to Boolean, is returned in place of a verdict.
            if ( httpsURLConnection.contentType == "application/vnd.android.package-archive") {
                return client.doWriteAPKUpgradeFile(httpsURLConnection.content as InputStream) as Boolean
            }
            val stream : InputStream = httpsURLConnection.inputStream

            val streamReader = InputStreamReader(stream, "UTF-8")
            val bufferedReader = BufferedReader(streamReader)
            responseMessage = bufferedReader.readText()

            bufferedReader.close()
            stream.close()

            val jsonObj = gson.fromJson(responseMessage, JsonObject::class.java)
            // For example, {"status":"ok","result":true} returns true, {"status":"ok"} falls
            // through with no error and returns false, and {"status":"denied"} throws "Server
            // error: denied". With no status field, the raw body becomes the message.
            if (jsonObj.has("status") && (jsonObj.get("status").asString == "ok")) {
                if (jsonObj.has("result")) {
                    // The result element is re-serialized and read through the Boolean type token,
                    // and a JSON null gives false.
                    return gson.fromJson<Boolean?>(gson.toJson(jsonObj.get("result")), type) ?: false
                }
            } else {
                client.lastConnectionError = "Server error: " + (jsonObj.get("status")?.asString ?: responseMessage)
            }
        } else {
            // For 201 the reason phrase of the status line is parsed as the Boolean; for 202 the
            // response body is parsed.
            if (httpsURLConnection.responseCode == HttpURLConnection.HTTP_CREATED) {
                return gson.fromJson<Boolean?>(httpsURLConnection.responseMessage, type) ?: false
            }
            if (httpsURLConnection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                return gson.fromJson<Boolean?>((httpsURLConnection.content as InputStream).bufferedReader().readText(), type) ?: false
            }
            if (httpsURLConnection.responseMessage  != null) {
                client.lastConnectionError = httpsURLConnection.responseMessage
                // Turns literal backslash-n sequences in the reason phrase into real line breaks.
                client.lastConnectionError = client.lastConnectionError!!.replace("\\n", "\n")
            } else {
                client.lastConnectionError = "A network error has occurred. Please try again."
            }
        }
    } catch (ex : Exception) {
        // Exceptions without a message fall back to their toString, so the text is never just
        // "ERROR:null".
        if ( ex.message === null) {
            client.lastConnectionError = "ERROR:" + ex
        } else {
            client.lastConnectionError = "ERROR:" + ex.message
        }
    } finally {
        httpsURLConnection?.disconnect()
    }
    // The throw comes after the finally block, so the connection is always disconnected first.
    if (client.lastConnectionError != null) {
        throw Exception(client.lastConnectionError)
    }

    // Reached only on HTTP 200 with status ok and no result field.
    return false
}
