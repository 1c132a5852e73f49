/*
 * Sends a list of branch transfer receipts to the remote service's
 * ValidateAddBranchTransferReceiptList method and returns the in-transit transfers it reports
 * back. When the app is set to use Houston, it first POSTs a launch request over plain HTTP and
 * stops unless the reply reports success. It then builds a JSON request from the service name, an
 * optional user session, the method name and the arguments, POSTs it over HTTPS and decodes the
 * reply according to the status code and content type. Failures are not thrown where they happen
 * but stored in the shared clientConnInst.lastConnectionError, which is checked once at the end.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * A decoded null result with no recorded error becomes an empty list, for example a 200 reply with
 * status "ok" but no "result" field.
 */
suspend fun validateAddBranchTransferReceiptListBlock(TransferReceiptList: List<VPBranchTransferReceipt>): List<VPInTransitTransfer> {
    // The single argument is later written as TransferList:<gson JSON of the receipts>.
    val args = listOf(JsonArg("TransferList", TransferReceiptList))
    val clientConnInst = ValuePlusService.clientConnInst
    val assetServiceName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.ValidateAddBranchTransferReceiptList.name
    val type1 = ValidateAddBranchTransferReceiptListType().type
    var urlcall: String
    val userSession = MyApp.instance.userSession
    val vmHostName = MyApp.instance.vmHostName

    // This block yields null when the launch fails, when any exception is caught, or when the
    // server returns an error reply.
    val result = run {
        if (MyApp.instance.vmUseHouston) { // 'launch' Houston process (vm project) for this APK in the Server
            val appName = clientConnInst.appName
            urlcall = "http://$vmHostName:" + MyApp.instance.vmHoustonPort.toString() + "/DSLaunch/launch?app=" + appName
            val urlObj = URL(urlcall)
            val conn = urlObj.openConnection() as HttpURLConnection
            val result = run {
                try {
                    conn.readTimeout = 10000 // 10 seconds
                    conn.connectTimeout = 10000 // 10 seconds
                    conn.requestMethod = "POST"
                    conn.connect()
                    clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                    val inStream = conn.inputStream // will only get server 'Success' message if started now
                    val msg = inStream.bufferedReader().readText()
                    clientConnInst.lastConnectionError = null
                    // Any launcher reply that does not begin with this exact prefix becomes the
                    // error message, and the service request is skipped.
                    if (!msg.startsWith("Houston Success: ")) {
                        clientConnInst.lastConnectionError = msg
                        false
                    } else {
                        true
                    }
                } catch (ex: Exception) {
                    if (ex.message == null)
                        clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex
                    else
                        clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
                    false
                } finally {
                    conn.disconnect()
                }
            }
            if (!result) {
                // This return leaves only the outer run block, so execution still reaches the
                // final check, which throws the launcher error.
                return@run null
            }
        }
        // Issue the actual request we want with parameters as needed
        clientConnInst.lastConnectionError = null
        try {
            val gson = GsonBuilder().create()
            var sessionStr = ""
            if (userSession != null) {
                // The cached password is copied into the session object before serialization, so
                // it travels inside the session JSON.
                userSession.Pwd = MyApp.instance.cachedPwd.toString()
                sessionStr = ",session:" + gson.toJson(userSession)
            }
            // With service S, method M and no session, the full text becomes
            // {object:S,method:M,args:{TransferList:[...]}}; org.json's parser accepts these
            // unquoted keys.
            val requestStr = "{object:" + assetServiceName + sessionStr + ",method:" + methodName + ",args:{"
            var argsStr = ""
            for (arg in args) {
                // Arguments equal to JSONObject.NULL are written as the bare word NULL rather than
                // as Gson output.
                val argval = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                // The comma goes only between arguments, so the first argument has no leading
                // separator.
                if (argsStr.isEmpty()) argsStr += arg.argName + ":" + argval else argsStr += "," + arg.argName + ":" + argval
            }
            val jsonArgs = JSONObject(requestStr + argsStr + "}}")
            urlcall = "https://$vmHostName:" + MyApp.instance.vmHostPort.toString()
            val result: List<VPInTransitTransfer>?
            val urlObj = URL(urlcall)
            val conn = urlObj.openConnection() as HttpsURLConnection
            result = run {
                try {
                    conn.readTimeout = 30000 // 30 seconds
                    conn.connectTimeout = 10000 // 10 seconds
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    clientConnInst.setPostRequestContent(conn, jsonArgs) // send selected service/method and their params
                    conn.connect()
                    if (conn.responseCode == HttpURLConnection.HTTP_OK
                        /* 200 */
                    ) {
                        // Receive the result. See if server wants us to process an APK download (updated VM)
                        val contentType: String? = conn.contentType
                        // An APK content type sends the body to the upgrade writer instead of JSON
                        // decoding.
                        if ((contentType == "application/vnd.android.package-archive")) {
                            val inStream = conn.content as java.io.InputStream // downloading an APK upgrade
                            clientConnInst.doWriteAPKUpgradeFile(inStream) as List<VPInTransitTransfer>
                        } else {
                            // Else we are getting expected data back (all data is gson string from service method)
                            val inStream = conn.inputStream
                            val reader = BufferedReader(InputStreamReader(inStream, "UTF-8"))
                            val inputStr = reader.readText()
                            reader.close()
                            inStream.close()
                            val obj = gson.fromJson(inputStr, JsonObject::class.java)
                            // The reply must be a JSON object whose "status" is "ok"; any other
                            // page or status counts as a server error.
                            if (obj.has("status") && (obj.get("status").asString == "ok")) {
                                // normal status return, really just checking to make sure this is a gson msg
                                // --- NOT JUST an html page for allowing security
                                if (!obj.has("result")) {
                                    // lastConnectionError is still null at this point, so the
                                    // caller receives an empty list rather than an exception.
                                    null // PROBLEM
                                } else {
                                    gson.fromJson(
                                        gson.toJson(obj.get("result")),
                                        type1
                                    ) as List<VPInTransitTransfer>
                                }
                            } else {
                                // Problem was reported here by the 'web server'
                                clientConnInst.lastConnectionError = "Server error: " + (obj.get("status")?.asString ?: inputStr)
                                null // for consistency return null also
                            }
                        }
                    } else if ((conn.responseCode == HttpURLConnection.HTTP_CREATED)) {      // 201, custom restfull type response
                        // A 201 reply is decoded from the HTTP status message, not from the body.
                        gson.fromJson(conn.responseMessage, type1) as List<VPInTransitTransfer>

                    } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {  // 202
                        // A 202 reply is decoded from the response body.
                        gson.fromJson((conn.content as java.io.InputStream).bufferedReader().readText(), type1) as List<VPInTransitTransfer>

                    } else {
                        if (conn.responseMessage != null) {
                            clientConnInst.lastConnectionError = conn.responseMessage
                            // Escaped "\n" sequences in the server message become real line
                            // breaks, so "Bad\nInput" is shown on two lines.
                            clientConnInst.lastConnectionError =
                                clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                            null
                        } else {
                            clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                            null
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }

            result
        } catch (ex: Exception) {
            // This catches failures from building the request, connecting, reading and parsing;
            // when the exception has no message, its toString is recorded instead.
            if (ex.message == null)
                clientConnInst.lastConnectionError = "ERROR:" + ex
            else
                clientConnInst.lastConnectionError = "ERROR:" + ex.message
            null
        }
    }
    val lst = result ?: listOf<VPInTransitTransfer>()

    // Because the error lives in shared state, an error set by either the launcher step or the
    // request step ends in this exception.
    if (ValuePlusService.clientConnInst.lastConnectionError != null)
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    return lst
}
