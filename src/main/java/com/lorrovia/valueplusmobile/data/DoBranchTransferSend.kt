/*
 * Sends a list of outgoing branch transfers to the asset service and returns the in-transit
 * transfers the server reports, doing all blocking I/O on Dispatchers.IO. The optional launcher
 * POST runs first and aborts with an exception if it did not report success. The request is then
 * assembled as a JSON envelope holding the session and a TransferList argument, POSTed over HTTPS,
 * and decoded according to the HTTP status. Problems are recorded in the shared
 * lastConnectionError rather than thrown on the spot. A single check at the end turns them into an
 * Exception.
 */
package com.lorrovia.valueplusmobile.data

import com.lorrovia.valuemobile.data.ClientConnection
import com.lorrovia.valuemobile.data.JsonArg
import com.lorrovia.valuemobile.data.MyApp
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Never returns null: a missing result comes back as an empty list, while any recorded error is
 * thrown.
 */
internal suspend fun doBranchTransferSendBlock(transferSendList:List<VPBranchTransferSend>): List<VPInTransitTransfer> = withContext(Dispatchers.IO) {

    // All send records go as one JSON array under the argument name TransferList.
    val args	= listOf( JsonArg("TransferList" , transferSendList) )
    val connInst = ValuePlusService.clientConnInst
    val objectName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.DoAddBranchTransferSendList.name

        val resultType = object : ClientConnection.TypeReference<List<VPInTransitTransfer>>() {}.type
        val session = MyApp.instance.userSession
        val hostName = MyApp.instance.vmHostName
        var resultObj: List<VPInTransitTransfer>? = null

        //CHECK IF USING HOUSTON. MAKE CALL TO LAUNCH IF SO
        if (MyApp.instance.vmUseHouston)
        {
            // Makes a plain-HTTP launcher request to vmHoustonPort, naming the client app in the
            // query string.
            val clientLauncher = (URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + connInst.appName).openConnection() as HttpURLConnection)
            try {
                clientLauncher.readTimeout = 10000
                clientLauncher.connectTimeout = 10000
                clientLauncher.requestMethod = "POST"
                clientLauncher.connect()
                // Presets a generic error before reading. The catch below replaces it if the read
                // throws, and a successful read clears it.
                connInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val launcherResponseText = clientLauncher.inputStream.bufferedReader().readText()

                connInst.lastConnectionError = null
                // The launch counts as successful only when the reply starts with "Houston
                // Success: "; any other text becomes the error.
                if (!launcherResponseText.startsWith("Houston Success: ")) {
                    connInst.lastConnectionError = launcherResponseText
                }
            } catch(exc:Exception){
                if (exc.message == null) {
                    connInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + exc.toString()
                }
                else {
                    connInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + exc.message
                }
            }
            finally{
                clientLauncher.disconnect()
            }
            // A failed launch skips the request and reports the launcher error
            if (connInst.lastConnectionError != null) {
                throw Exception(connInst.lastConnectionError)
            }
        }

        // Resets the error for the HTTPS request, since a leftover value from an earlier call
        // would otherwise make the final check throw.
        connInst.lastConnectionError = null

        var connection: HttpsURLConnection? = null
        try {
            val gson = GsonBuilder().create()
            var sessionParams = ""
            if (null != session) {
                // Overwrites the session's Pwd with the cached password before the session is
                // serialised into the envelope.
                session.Pwd = MyApp.instance.cachedPwd.toString()
                sessionParams = ",session:" + gson.toJson(session)
            }
            // With the args appended this reads
            // {object:<service>,session:{...},method:DoAddBranchTransferSendList,args:{TransferList:[...]}};
            // org.json accepts the unquoted keys.
            var wsJsonString = "{object:" + objectName + sessionParams + ",method:" + methodName + ",args:{"
            var argString = ""

            for (argItem in args) {
                var argJsonString = ""
                if (argItem.argVal == JSONObject.NULL) {
                    argJsonString = "NULL"
                }
                else {
                    argJsonString = gson.toJson(argItem.argVal)
                }

                if (argString.length == 0) {
                    argString = argString + argItem.argName + ":" + argJsonString
                } else {
                    argString = argString + "," + argItem.argName + ":" + argJsonString
                }
            }
            wsJsonString = wsJsonString + argString + "}}"
            // Parsing throws on a malformed envelope, and the catch below reports it as ERROR:.
            var requestData = JSONObject(wsJsonString)
            // The string is then reused to hold the HTTPS endpoint, which is the bare host and
            // port.
            wsJsonString = "https://" + hostName + ":" + MyApp.instance.vmHostPort
            connection = URL(wsJsonString).openConnection() as HttpsURLConnection

            connection.readTimeout = 30000
            connection.connectTimeout = 10000
            connection.requestMethod = "POST"

            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connInst.setPostRequestContent(connection, requestData)

            connection.connect()

            if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                var responseContenttype = connection.contentType
                if(responseContenttype == "application/vnd.android.package-archive")
                {//WRITE APK TO BE INSTALLED FOR UPGRADE OF CLIENT APP
                    // An APK content type sends the body stream to doWriteAPKUpgradeFile, and that
                    // helper's return value is cast to the list type.
                    resultObj = connInst.doWriteAPKUpgradeFile(connection.content as InputStream)  as List<VPInTransitTransfer>
                }
                else
                {
                    // use closes the reader after the whole UTF-8 body is read.
                    val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                    var serverJsonObject = gson.fromJson(jsonString, JsonObject::class.java)
                    if (serverJsonObject.has("status") && (serverJsonObject.get("status").asString == "ok"))
                    {//Just checking for a result object here although it is possible to have an "ok" return containing no new data
                        if (serverJsonObject.has("result")) {
                            var resultJSONObject = serverJsonObject.get("result")
                            // The result element is serialised back to text and decoded through
                            // resultType; an ok reply without a result leaves resultObj null.
                            resultObj = gson.fromJson(   gson.toJson(resultJSONObject)  , resultType)
                        }
                    }
                    else
                    {
                        // Reports the non-ok status value, or the entire reply when no status
                        // field exists.
                        connInst.lastConnectionError = "Server error: " + (serverJsonObject.get("status")?.asString ?: jsonString)
                    }
                }

            }
            else if (connection.responseCode == HttpsURLConnection.HTTP_CREATED) // 201: the response message holds the result
            {
                resultObj = gson.fromJson(connection.responseMessage, resultType)
            }
            else if (connection.responseCode == HttpsURLConnection.HTTP_ACCEPTED) // 202: the response content holds the result
            {
                resultObj = gson.fromJson((connection.content as InputStream).bufferedReader().readText(), resultType)
            }
            else
            {//ERROR THROWN BY SERVER
                if (connection.responseMessage != null) {
                    connInst.lastConnectionError = connection.responseMessage
                    // Literal backslash-n pairs in the reason phrase are turned into real line
                    // breaks, so Bad\nData becomes two lines.
                    connInst.lastConnectionError = connInst.lastConnectionError!!.replace("\\n", "\n")
                }
                //else is NULL - set generic message:
                else
                {
                    connInst.lastConnectionError ="A network error has occurred. Please try again."
                }
            }

        } catch (exc: Exception) {
            // Any failure in building, sending or decoding lands here and is recorded with an
            // ERROR: prefix.
            if (exc.message == null) {
                connInst.lastConnectionError = "ERROR:" + exc.toString()
            }
            else {
                connInst.lastConnectionError = "ERROR:" + exc.message
            }
        }
        finally {
            // Uses a safe call because the exception may come before the connection exists.
            connection?.disconnect()
        }

        var ret1 = resultObj
        // A null result is replaced by an empty list, which is returned only if no error was
        // recorded.
        if(null == ret1) ret1  = emptyList<VPInTransitTransfer>()
        if (ValuePlusService.clientConnInst.lastConnectionError != null) {
            throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
        }
        ret1
    }
