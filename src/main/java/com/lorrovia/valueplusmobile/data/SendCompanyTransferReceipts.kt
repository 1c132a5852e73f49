/*
 * Sends a list of company transfer receipts to the asset service and returns the transfers that
 * the server sends back. When the app is set to use the launcher, it first POSTs a launch request
 * for this application and stops unless the reply starts with the success prefix. It then builds a
 * call naming the service, the session, the method and one TransferList argument, posts it over
 * HTTPS, and decodes the "result" member of an "ok" reply into a list of VPTransfer. Every failure
 * is recorded in the client connection's shared lastConnectionError and then thrown as an
 * exception. The function returns an empty list only when no error was recorded.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

suspend fun doCompanyTransferReceiptBlock(transferReceiptList: List<VPCompanyTransferReceipt>): List<VPTransfer> {
    // There is one argument, and it carries the whole receipt list; the loop below serializes the
    // arguments in list order.
    val methodArgsList = listOf<JsonArg>(
        JsonArg(
            "TransferList",
            transferReceiptList
        )
    )

    val clientConnInst = ValuePlusService.clientConnInst
    val assetServiceName = ValuePlusService.assetServiceName
    val assetMethodEnum = VPServiceMethods.DoAddCompanyTransferReceiptList
    // The anonymous subclass keeps the generic List<VPTransfer> type, so Gson can build a typed
    // list instead of raw maps.
    val typeReference = object :
        ClientConnection.TypeReference<List<VPTransfer>>() {}
    // The session can be null, and then no session member is sent.
    val userSession = com.lorrovia.valuemobile.data.MyApp.instance.userSession
    val vmHostName = com.lorrovia.valuemobile.data.MyApp.instance.vmHostName

    if (com.lorrovia.valuemobile.data.MyApp.instance.vmUseHouston) {
        // Ask the launcher to start this application before calling the service
        var houstonStatus = false
        val houstonPort = com.lorrovia.valuemobile.data.MyApp.instance.vmHoustonPort
        val launchServerHttpUrl =
            "http://" + vmHostName + ":" + houstonPort + "/DSLaunch/launch?" + "app=" + clientConnInst.appName
        val launchUrl = URL(launchServerHttpUrl)
        val lconn = launchUrl.openConnection() as HttpURLConnection
        try {
            lconn.setReadTimeout(10000 /* milliseconds */)
            lconn.setConnectTimeout(10000 /* milliseconds */)
            lconn.setRequestMethod("POST")
            lconn.connect() // connect to the network and start the connection...
            // This placeholder never survives: it is either cleared once the body is read or
            // replaced in the catch block.
            clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
            val responseStream = lconn.inputStream
            val lstr = responseStream.bufferedReader().readText()
            clientConnInst.lastConnectionError = null
            // Any reply without this exact prefix becomes the error text; for example, a body of
            // "Busy" leaves lastConnectionError as "Busy".
            if (lstr.startsWith("Houston Success: ")) {
                houstonStatus = true
            } else clientConnInst.lastConnectionError =
                lstr
        } catch (ex: Exception) {
            // When an exception has no message, its toString is used so the error text never reads
            // "null".
            if (ex.message == null)
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex
            else
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
        } finally {
            lconn.disconnect()
        }
        // A failed launch throws the recorded error instead of going on to the service call.
        if (!houstonStatus) {
            if (clientConnInst.lastConnectionError != null)
                throw Exception(clientConnInst.lastConnectionError)
            return emptyList()
        }
    }
    // This clears any launcher message so that a stale error cannot trigger the throw at the end.
    clientConnInst.lastConnectionError = null

    try {
        val gson = GsonBuilder().create()

        var sessionJson = ""
        if (userSession != null) {
            // The cached password is written into the shared session object before serialization,
            // so the session JSON carries it.
            userSession.Pwd = com.lorrovia.valuemobile.data.MyApp.instance.cachedPwd.toString()
            // The leading comma lets this text slot in right after the object member.
            sessionJson = ",session:" + gson.toJson(userSession)
        }

        // The result looks like
        // {object:Svc,session:{...},method:DoAddCompanyTransferReceiptList,args:{TransferList:[...]}};
        // its member names are unquoted and are parsed by JSONObject below.
        var serviceCallJson = "{object:" + assetServiceName + sessionJson + ",method:" + assetMethodEnum.name + ",args:{"
        var serviceArgsJson = ""
        for (argVal in methodArgsList) {
            val jsonString =
                if (argVal.argVal == JSONObject.NULL) "NULL" else gson.toJson(argVal.argVal)
            // A comma goes only between arguments, never before the first one.
            if (!serviceArgsJson.isEmpty())
                serviceArgsJson += "," + argVal.argName + ":" + jsonString
            else
                serviceArgsJson += argVal.argName + ":" + jsonString
        }
        serviceCallJson += serviceArgsJson + "}}"
        // Parsing into a JSONObject gives setPostRequestContent the object that it writes as the
        // request body.
        val jo = JSONObject(serviceCallJson)

        val url = URL("https://" + vmHostName + ":" + com.lorrovia.valuemobile.data.MyApp.instance.vmHostPort)
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.setReadTimeout(30000 /* milliseconds */)
            conn.setConnectTimeout(10000 /* milliseconds */)
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            clientConnInst.setPostRequestContent(conn, jo)

            // Starts the query
            conn.connect()
            val response = conn.responseCode
            if (response == HttpURLConnection.HTTP_OK) {
                val mimeType = conn.contentType
                // An APK reply is handed to the client connection as an upgrade file, and its
                // return value is cast to the result type.
                if (mimeType == "application/vnd.android.package-archive") {
                    val istream = conn.content as InputStream
                    return clientConnInst.doWriteAPKUpgradeFile(istream) as List<VPTransfer>
                } else {
                    val stream = conn.inputStream
                    val reader = BufferedReader(
                        InputStreamReader(
                            stream, "UTF-8"
                        )
                    )
                    // The whole body is read as UTF-8 before both streams are closed.
                    val jsonResult = reader.readText()
                    reader.close()
                    stream.close()

                    val gsonResult = gson.fromJson(jsonResult, JsonObject::class.java)
                    if (gsonResult.has("status") &&
                        (gsonResult.get("status").asString == "ok")
                    ) {
                        // An "ok" reply without a result falls through with lastConnectionError
                        // still null, so the function returns an empty list.
                        if (gsonResult.has("result")) {
                            val rstSubJsonString =
                                gson.toJson(gsonResult.get("result"))
                            // If Gson returns null, for example for a JSON null result, the
                            // function returns an empty list instead.
                            return gson.fromJson(rstSubJsonString, typeReference.type) ?: emptyList()
                        }
                    } else {
                        // The error uses the status text, or the raw body when the reply has no
                        // status member.
                        clientConnInst.lastConnectionError =
                            "Server error: " + (gsonResult.get("status")
                            ?.asString ?: jsonResult)
                    }
                }
            } else if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                return gson.fromJson(conn.responseMessage, typeReference.type) ?: emptyList()
            } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                // For a 202 reply, the body is read from the content stream and decoded directly
                // as the list.
                return gson.fromJson((conn.content as InputStream).bufferedReader().readText(), typeReference.type) ?: emptyList()
            } else if (conn.responseMessage != null) {
                clientConnInst.lastConnectionError = conn.responseMessage
                // Literal backslash-n sequences in the server message become real line breaks.
                clientConnInst.lastConnectionError=clientConnInst.lastConnectionError!!.replace("\\n", "\n")
            } else clientConnInst.lastConnectionError =
                "A network error has occurred. Please try again."
        } finally {
            // This finally block also runs after the return statements above, so the connection is
            // released on every path.
            conn.disconnect() // must disconnect when done with response
        }
    } catch (ex: Exception) {
        // Exceptions from building, sending or decoding are all recorded with an ERROR: prefix.
        if (ex.message == null)
            clientConnInst.lastConnectionError = "ERROR:" + ex
        else
            clientConnInst.lastConnectionError = "ERROR:" + ex.message
    }
    // error
    if (clientConnInst.lastConnectionError != null)
        // This is the single place where failures recorded on any path above reach the caller.
        throw Exception(clientConnInst.lastConnectionError)
    return emptyList()
}
