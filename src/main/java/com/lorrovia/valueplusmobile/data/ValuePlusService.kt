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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ValuePlusService {

    var clientConnInst = ClientConnection()
    var assetServiceName = "ValuePlusService"

    suspend fun getBranchTransferReceiptList(): List<VPInTransitTransfer> = withContext(Dispatchers.IO) {
        val a1:List<JsonArg> = listOf<JsonArg>()
        val methodName = VPServiceMethods.GetBranchTransferReceiptList.name
        val returnType = object : ClientConnection.TypeReference<List<VPInTransitTransfer>>(){}.type
        val userSession2 = MyApp.instance.getUserSession()
        val hostname3 = MyApp.instance.getVmHostName()
        var webServiceData04: List<VPInTransitTransfer>? = null
        // The request is only sent when the Houston launcher did not report a failure
        var launchOk = true
        if (MyApp.instance.getVmUseHouston() == true) {
            val launchURL = clientConnInst.appName
            val launchConn = URL("http://" + hostname3 + ":" + MyApp.instance.getVmHoustonPort() + "/DSLaunch/launch?app=" + launchURL).openConnection() as HttpURLConnection
            try {
                launchConn.readTimeout = 10000
                launchConn.connectTimeout = 10000
                launchConn.requestMethod = "POST"
                launchConn.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val input = BufferedReader(InputStreamReader(launchConn.inputStream, Charsets.UTF_8))
                val content = input.readText()
                clientConnInst.lastConnectionError = null
                if (!content.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = content
                    launchOk = false
                }
            } catch (ex: Exception) {
                if (ex.message == null) {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
                } else {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
                }
                launchOk = false
            } finally {
                launchConn.disconnect()
            }
        }
        if (launchOk) {
            clientConnInst.lastConnectionError = null
            var response: Any? = null
            var conn: HttpsURLConnection? = null
            try {
                val gSrlz = GsonBuilder().create()
                var serArgs2 = ""
                var sessionStr = ""
                if (userSession2 != null) {
                    userSession2.pwd = MyApp.instance.getCachedPwd().toString()
                    sessionStr = ",session:" + gSrlz.toJson(userSession2)
                }
                val jsonStr = "{object:" + assetServiceName + sessionStr + ",method:" + methodName + ",args:{"
                for (arg3 in a1) {
                    val jsonVal = if (arg3.argVal == JSONObject.NULL) "NULL" else gSrlz.toJson(arg3.argVal)
                    if (serArgs2.length == 0) {
                        serArgs2 = serArgs2 + arg3.argName + ":" + jsonVal
                    } else {
                        serArgs2 = serArgs2 + "," + arg3.argName + ":" + jsonVal
                    }
                }
                serArgs2 = "$jsonStr$serArgs2}}"
                val dunno = JSONObject(serArgs2)
                val url = URL("https://" + hostname3 + ":" + MyApp.instance.getVmHostPort())
                conn = url.openConnection() as HttpsURLConnection
                conn.readTimeout = 30000 /* milliseconds */
                conn.connectTimeout = 10000 /* milliseconds */
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                clientConnInst.setPostRequestContent(conn, dunno)
                conn.connect()
                val responseCode: Int = conn.responseCode
                if (responseCode == 200) {
                    if (conn.contentType == "application/vnd.android.package-archive") {
                        val inputStream = conn.content as InputStream
                        response = clientConnInst.doWriteAPKUpgradeFile(inputStream)
                        webServiceData04 = response as List<VPInTransitTransfer>
                    } else {
                        val responseStream: InputStream = conn.inputStream
                        val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                        val responseString = responseStreamReader.readText()
                        responseStreamReader.close()
                        responseStream.close()
                        val rspJson: JsonObject = gSrlz.fromJson(responseString, JsonObject::class.java)
                        if (rspJson.has("status") and (rspJson["status"].asString == "ok")) {
                            if (rspJson.has("result")) {
                                val rspObj = gSrlz.toJson(rspJson["result"])
                                response = gSrlz.fromJson(rspObj, returnType)
                                webServiceData04 = response as List<VPInTransitTransfer>
                            }
                        } else {
                            clientConnInst.lastConnectionError = "Server error: " + rspJson["status"].asString
                        }
                    }
                } else if (conn.responseCode == 201) {
                    response = conn.responseMessage
                    webServiceData04 = response as List<VPInTransitTransfer>
                } else if (conn.responseCode == 202) {
                    response = conn.content
                    webServiceData04 = response as List<VPInTransitTransfer>
                } else {
                    if (conn.responseMessage != null) {
                        clientConnInst.lastConnectionError = conn.responseMessage
                        clientConnInst.lastConnectionError =
                            clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } catch (ex: Exception) {
                if (ex.message == null) {
                    clientConnInst.lastConnectionError = "ERROR:$ex"
                } else {
                    clientConnInst.lastConnectionError = "ERROR:" + ex.message
                }
                webServiceData04 = null
            } finally {
                conn?.disconnect()
            }
        }
        val result = webServiceData04 ?: listOf()
        if (clientConnInst.lastConnectionError != null) {
            throw Exception(clientConnInst.lastConnectionError)
        }
        result
    }

    suspend fun getBranchTransferSendList(DstBranchName: String?): List<VPInTransitTransfer> = withContext(Dispatchers.IO) {
        val a1 = listOf<JsonArg>(
            JsonArg(
                argName = "DstBranchName",
                argVal = DstBranchName ?: ""
            )
        )
        val methodName = VPServiceMethods.GetBranchTransferSendList.name
        val returnType = object : ClientConnection.TypeReference<List<VPInTransitTransfer>>(){}.type
        val userSession2 = MyApp.instance.getUserSession()
        val hostname3 = MyApp.instance.getVmHostName()
        var webServiceData06: List<VPInTransitTransfer>? = null
        // The request is only sent when the Houston launcher did not report a failure
        var launchOk = true
        if (MyApp.instance.getVmUseHouston() == true) {
            val launchURL = clientConnInst.appName
            val launchConn = URL("http://" + hostname3 + ":" + MyApp.instance.getVmHoustonPort() + "/DSLaunch/launch?app=" + launchURL).openConnection() as HttpURLConnection
            try {
                launchConn.readTimeout = 10000
                launchConn.connectTimeout = 10000
                launchConn.requestMethod = "POST"
                launchConn.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val input = BufferedReader(InputStreamReader(launchConn.inputStream, Charsets.UTF_8))
                val content = input.readText()
                clientConnInst.lastConnectionError = null
                if (!content.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = content
                    launchOk = false
                }
            } catch (ex: Exception) {
                if (ex.message == null) {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
                } else {
                    clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + ex.message
                }
                launchOk = false
            } finally {
                launchConn.disconnect()
            }
        }
        if (launchOk) {
            clientConnInst.lastConnectionError = null
            var response: Any? = null
            var conn: HttpsURLConnection? = null
            try {
                val gSrlz = GsonBuilder().create()
                var serArgs2 = ""
                var sessionStr = ""
                if (userSession2 != null) {
                    userSession2.pwd = MyApp.instance.getCachedPwd().toString()
                    sessionStr = ",session:" + gSrlz.toJson(userSession2)
                }
                val jsonStr = "{object:" + assetServiceName + sessionStr + ",method:" + methodName + ",args:{"
                for (arg3 in a1) {
                    val jsonVal = if (arg3.argVal == JSONObject.NULL) "NULL" else gSrlz.toJson(arg3.argVal)
                    if (serArgs2.length == 0) {
                        serArgs2 = serArgs2 + arg3.argName + ":" + jsonVal
                    } else {
                        serArgs2 = serArgs2 + "," + arg3.argName + ":" + jsonVal
                    }
                }
                serArgs2 = "$jsonStr$serArgs2}}"
                val dunno = JSONObject(serArgs2)
                val url = URL("https://" + hostname3 + ":" + MyApp.instance.getVmHostPort())
                conn = url.openConnection() as HttpsURLConnection
                conn.readTimeout = 30000 /* milliseconds */
                conn.connectTimeout = 10000 /* milliseconds */
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                clientConnInst.setPostRequestContent(conn, dunno)
                conn.connect()
                val responseCode: Int = conn.responseCode
                if (responseCode == 200) {
                    if (conn.contentType == "application/vnd.android.package-archive") {
                        val inputStream = conn.content as InputStream
                        response = clientConnInst.doWriteAPKUpgradeFile(inputStream)
                        webServiceData06 = response as List<VPInTransitTransfer>
                    } else {
                        val responseStream: InputStream = conn.inputStream
                        val responseStreamReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"))
                        val responseString = responseStreamReader.readText()
                        responseStreamReader.close()
                        responseStream.close()
                        val rspJson: JsonObject = gSrlz.fromJson(responseString, JsonObject::class.java)
                        if (rspJson.has("status") and (rspJson["status"].asString == "ok")) {
                            if (rspJson.has("result")) {
                                val rspObj = gSrlz.toJson(rspJson["result"])
                                response = gSrlz.fromJson(rspObj, returnType)
                                webServiceData06 = response as List<VPInTransitTransfer>
                            }
                        } else {
                            clientConnInst.lastConnectionError = "Server error: " + rspJson["status"].asString
                        }
                    }
                } else if (conn.responseCode == 201) {
                    response = conn.responseMessage
                    webServiceData06 = response as List<VPInTransitTransfer>
                } else if (conn.responseCode == 202) {
                    response = conn.content
                    webServiceData06 = response as List<VPInTransitTransfer>
                } else {
                    if (conn.responseMessage != null) {
                        clientConnInst.lastConnectionError = conn.responseMessage
                        clientConnInst.lastConnectionError =
                            clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                }
            } catch (ex: Exception) {
                if (ex.message == null) {
                    clientConnInst.lastConnectionError = "ERROR:$ex"
                } else {
                    clientConnInst.lastConnectionError = "ERROR:" + ex.message
                }
                webServiceData06 = null
            } finally {
                conn?.disconnect()
            }
        }
        val result = webServiceData06 ?: listOf()
        if (clientConnInst.lastConnectionError != null) {
            throw Exception(clientConnInst.lastConnectionError)
        }
        result
    }


}
