/*
 * Requests the VPJSONFamilyD list for a given VPJSONFamilyH by calling the service method
 * JSONGetFamilyFieldsList. When vmUseHouston is set, the server app is launched first. That launch
 * is a POST to vmHoustonPort over HTTP, and it must answer with the "Houston Success: " prefix or
 * no service call is made. The service call posts a JSON envelope of object, session, method and
 * the FamilyH argument to vmHostName over HTTPS, then unwraps the result member. Failures are
 * collected as text in clientConnInst's lastConnectionError, which is thrown as an Exception once
 * the call finishes.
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

internal suspend fun JSONGetFamilyDListBlock(familyH: VPJSONFamilyH): List<VPJSONFamilyD> {
    // The one argument is sent under the name FamilyH, and Gson serialises it from the object's
    // fields.
    val args: List<JsonArg> = listOf(JsonArg("FamilyH", familyH))
    val connInst = ValuePlusService.clientConnInst
    val assetServiceName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.JSONGetFamilyFieldsList.name
    // Captures List<VPJSONFamilyD> as a full generic type, so Gson produces typed elements from
    // the result.
    val returnType = object: ClientConnection.TypeReference<List<VPJSONFamilyD>>() {}.type
    val session = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName
    val useHouston = MyApp.instance.vmUseHouston
    if (useHouston) {
        val appName = connInst?.appName
        // create the app URL
        val launchUrl = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName)
        // open a connection to the app URL
        val ucLaunch = launchUrl.openConnection() as HttpURLConnection
        var launchFailed = false
        try {
            // set the timeouts
            ucLaunch.readTimeout = 10000
            ucLaunch.connectTimeout = 10000
            ucLaunch.requestMethod = "POST"
            // make the call
            ucLaunch.connect()
            connInst?.lastConnectionError = "Unknown launcher error. Possible network error"
            // get the response string
            val dataStream: InputStream = ucLaunch.inputStream
            val anInputStreamReader =
                InputStreamReader(dataStream, Charsets.UTF_8)
            val reader: BufferedReader =
                anInputStreamReader.buffered()
            val text: String = reader.readText()
            // clear the last connection error
            connInst?.lastConnectionError = null
            // Any launcher reply lacking the exact prefix, even an empty one, marks the launch as
            // failed and is itself stored as the error text.
            if (!text.startsWith("Houston Success: ")) {
                //the app launch failed
                connInst?.lastConnectionError = text
                launchFailed = true
            }
        } catch (ex: Exception) {
            // Network and read failures during the launch end up here. The exception's string form
            // stands in when it has no message.
            launchFailed = true
            if (ex.message == null) {
                connInst?.lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
            } else {
                connInst?.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
            }
        }
        finally {
            // Releases the launcher connection whether the launch succeeded, was refused or threw.
            ucLaunch.disconnect()
        }
        if (launchFailed) {
            // the app was not launched, so the service request is not sent
            if (ValuePlusService.clientConnInst?.lastConnectionError != null) {
                throw Exception(ValuePlusService.clientConnInst?.lastConnectionError)
            }
            return emptyList()
        }
    }
    var responseObj:List<VPJSONFamilyD>? = null
    // Clears any error left by a previous call on the shared instance, so only this call's
    // failures reach the final check.
    connInst?.lastConnectionError = null
    try {
        val gson = GsonBuilder().create()
        var serviceArgs = ""
        var sessionStr = ""
        if (session != null) {
            //make sure the password field is up to date
            session.Pwd = MyApp.instance.cachedPwd.toString()
            sessionStr = ",session:" + gson.toJson(session)
        }
        val userCall = "{object:$assetServiceName$sessionStr,method:$methodName,args:{"
        for (arg in args) {
            // An argument equal to JSONObject.NULL is written as the bare word NULL. Any other
            // value becomes its Gson JSON text.
            val argVal = if (arg.argVal == JSONObject.NULL) {
                "NULL"
            } else {
                gson.toJson(arg.argVal)
            }
            // Only the first argument is written without a leading comma. With the single FamilyH
            // argument, the envelope ends "args:{FamilyH:{...}}}" once the closing braces are
            // added.
            if (serviceArgs.isEmpty()) {
                serviceArgs += "${arg.argName}:$argVal"
            } else {
                serviceArgs += ",${arg.argName}:$argVal"
            }
        }
        serviceArgs += "}}"
        val finalCall = userCall + serviceArgs
        // org.json accepts the unquoted keys used here. Text it cannot parse throws and is
        // reported by the outer catch as "ERROR:".
        val wrJsonObj = JSONObject(finalCall)
        var ucMain: HttpsURLConnection? = null
        try {
            // create the service URL
            val url = URL("https://$hostName:${MyApp.instance.vmHostPort}")
            // open a connection to the service URL
            ucMain = url.openConnection() as HttpsURLConnection
            // set the timeouts
            ucMain.readTimeout = 30000
            // Reading may take up to 30 seconds here, while connecting is still limited to 10
            // seconds.
            ucMain.connectTimeout = 10000
            ucMain.requestMethod = "POST"
            ucMain.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connInst?.setPostRequestContent(ucMain, wrJsonObj)
            // make the call
            ucMain.connect()
            val responseCode: Int = ucMain.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A 200 reply carrying the Android package archive content type is passed to
                // doWriteAPKUpgradeFile rather than read as JSON.
                if (ucMain.contentType == "application/vnd.android.package-archive") {   // Yay!! Finally!, an upgrade file
                    val dataStream: InputStream = ucMain.getContent() as InputStream
                    responseObj =
                        connInst?.doWriteAPKUpgradeFile(dataStream) as List<VPJSONFamilyD>
                } else {
                    // get the response data
                    val dataStream: InputStream = ucMain.inputStream
                    val reader = BufferedReader(
                        InputStreamReader(
                            dataStream,
                            "UTF-8"
                        )
                    )
                    val jsonAsString: String = reader.readText()
                    reader.close()
                    dataStream.close()
                    val jResponseObj: JsonObject =
                        gson.fromJson(jsonAsString, JsonObject::class.java)
                    // Only a status of "ok" is accepted, and the result member is then converted
                    // back to text and parsed as List<VPJSONFamilyD>. A missing result leaves
                    // responseObj null, which later becomes an empty list.
                    if (jResponseObj.has("status") && (jResponseObj.get("status")
                            .getAsString() == "ok")
                    ) {
                        if (jResponseObj.has("result")) {
                            val jsonResult: String =
                                gson.toJson(jResponseObj.get("result"))
                            responseObj = gson.fromJson(jsonResult, returnType)
                        }
                    } else {
                        // Falls back to the raw body when the reply has no status member.
                        // Otherwise the status value follows "Server error: ".
                        connInst?.lastConnectionError =
                            "Server error: " + (jResponseObj.get("status")?.getAsString() ?: jsonAsString)
                    }
                }
            } else if (ucMain.responseCode == HttpURLConnection.HTTP_CREATED) {
                // A 201 reply is parsed from the status line's reason phrase instead of its body.
                responseObj = gson.fromJson(ucMain.responseMessage, returnType)
            } else if (ucMain.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                // A 202 reply has its body read as text and parsed as the list.
                responseObj = gson.fromJson((ucMain.getContent() as InputStream).bufferedReader().readText(), returnType)
            } else if (ucMain.responseMessage != null) {
                // For any other code, the reason phrase becomes the error, with literal
                // backslash-n sequences turned into line breaks.
                connInst?.lastConnectionError = ucMain.responseMessage
                connInst?.lastConnectionError =
                    connInst?.lastConnectionError!!.replace("\\n", "\n")
            } else {
                connInst?.lastConnectionError =
                    "A network error has occurred. Please try again."
            }
        } finally {
            ucMain?.disconnect()
        }
    } catch (ex: Exception) {
        // Drops any partial result and records the exception with an "ERROR:" prefix, using its
        // string form when the message is null.
        responseObj = null
        if (ex.message == null) {
            connInst?.lastConnectionError = "ERROR:$ex"
        } else {
            connInst?.lastConnectionError = "ERROR:" + ex.message
        }
    }
    // Converts any recorded error into a thrown Exception, so success and failure never both reach
    // the caller.
    if (ValuePlusService.clientConnInst?.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst?.lastConnectionError)
    }
    // A null result with no recorded error, such as an ok reply without a result member, is
    // returned as an empty list.
    return responseObj ?: emptyList()
}
