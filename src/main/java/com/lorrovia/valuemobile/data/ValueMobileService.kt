/*
 * Runs blocking client work on Dispatchers.IO so suspend callers never block their own thread,
 * mostly by delegating to same-named top-level functions in this package. doCheckForAppUpdate does
 * its own HTTP work: when vmUseHouston is set it first POSTs to a launcher on the host, then POSTs
 * a JSON request carrying the cached session over HTTPS and reads back a version string. Host,
 * ports, session and cached password come from MyApp.instance. Errors pass through the shared
 * ClientConnection.lastConnectionError field, which this object clears, sets and finally turns
 * into a thrown exception.
 */
package com.lorrovia.valuemobile.data

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ValueMobileService {

    val serviceName = "JSONSystemService"
    val clientConnInst = ClientConnection

    suspend fun getAFCDateSet(): AFCDateSet? = withContext(kotlinx.coroutines.Dispatchers.IO) {
        return@withContext com.lorrovia.valuemobile.data.getAFCDateSet()
    }

    /**
     * Any failure is logged and turned into a null result, including the cast throwing when the
     * application context is null.
     */
    internal fun getLocalIpAddress(): String? {
        try {
            val wm = MyApp.instance.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return ipToString(wm.connectionInfo.ipAddress)
        } catch (ex: Exception) {
            Log.e("IP Address", ex.toString())
        }

        return null
    }

    // The Wi-Fi address is little-endian: the lowest byte is the first octet
    private fun ipToString(i: Int): String? {
        return ((i and 0xFF).toString() + "." +
                ((i ushr 8) and 0xFF) + "." +
                ((i ushr 16) and 0xFF) + "." +
                (i ushr 24 and 0xFF))
    }

    suspend fun doLogin(userName: String, pwd: String, companyName: String, branchName: String): Unit = withContext(kotlinx.coroutines.Dispatchers.IO) {
        com.lorrovia.valuemobile.data.doLogin(userName, pwd, companyName, branchName)
    }

    suspend fun doLogout(): Unit = withContext(kotlinx.coroutines.Dispatchers.IO) {

        // With no cached password there is taken to be no active login, so no server call is made.
        if(MyApp.instance.cachedPwd.isNullOrEmpty())
            return@withContext

        try {
            com.lorrovia.valuemobile.data.doLogout()
        } finally {
            // The password is cleared in finally, so a failed logout still leaves the app logged
            // out locally.
            MyApp.instance.cachedPwd = null
        }
    }

    suspend fun getJSONSecurityCheck(context: Context, serviceName: String, callName: String): Boolean = withContext(kotlinx.coroutines.Dispatchers.IO) {
        return@withContext com.lorrovia.valuemobile.data.getJSONSecurityCheck(serviceName, callName)
    }

    suspend fun doFetchCompaniesPerUser(userName: String): List<UserCompany> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        return@withContext com.lorrovia.valuemobile.data.doFetchCompaniesPerUser(userName)
    }

    suspend fun doFetchCompanyBranchList(companyName: String = "%"): List<CompanyBranch> = withContext(kotlinx.coroutines.Dispatchers.IO) {
        return@withContext com.lorrovia.valuemobile.data.doFetchCompanyBranchList(companyName)
    }

    /**
     * Returns the server's version only when it is non-empty and differs from myAppVersion, and an
     * empty string otherwise. It throws when any step left lastConnectionError set.
     */
    suspend fun doCheckForAppUpdate(myAppName: String, myAppVersion: String): String = withContext(kotlinx.coroutines.Dispatchers.IO){
        val allArgs = listOf(JsonArg("AppName", myAppName))

        var serverAppVersion: String? = null

        val returnValueType = object : ClientConnection.TypeReference<String>() {}.type
        val userSession = MyApp.instance.userSession
        val hostName = MyApp.instance.vmHostName

        // Stays true when the launcher is not used, so the update request is always attempted
        // then.
        var launched = true
        // Have the Houston launcher start the app server before the request is sent
        if (MyApp.instance.vmUseHouston) {
            val appName = clientConnInst.appName
            val launchConnection = URL("http://" + hostName + ":" + MyApp.instance.vmHoustonPort + "/DSLaunch/launch?app=" + appName).openConnection() as HttpURLConnection
            try {
                launchConnection.readTimeout = 10000
                launchConnection.connectTimeout = 10000
                launchConnection.requestMethod = "POST"
                launchConnection.connect()
                clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
                val launchResponse = launchConnection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                clientConnInst.lastConnectionError = null
                // Any launcher reply not starting with this prefix becomes the error text, and the
                // update request is skipped.
                if (!launchResponse.startsWith("Houston Success: ")) {
                    clientConnInst.lastConnectionError = launchResponse
                    launched = false
                }
            } catch (e: Exception) {
                clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + (e.message ?: e)
                launched = false
            } finally {
                launchConnection.disconnect()
            }
        }

        if (launched) {
            // clientConnInst is shared, so an error left by an earlier call is cleared here, or it
            // would make this call throw.
            clientConnInst.lastConnectionError = null
            try {
                val gson = GsonBuilder().create()
                val sessionText = if (userSession != null) {
                    // The cached password is written into the shared session object before
                    // serializing. A null password becomes the text "null" through toString.
                    userSession.Pwd = MyApp.instance.cachedPwd.toString()
                    ",session:" + gson.toJson(userSession)
                } else ""

                var argsText = ""
                for (arg in allArgs) {
                    // JSONObject.NULL is sent as the bare word NULL, and other values as Gson
                    // JSON. For example AppName "Value" gives AppName:"Value".
                    val argValue = if (arg.argVal == JSONObject.NULL) "NULL" else gson.toJson(arg.argVal)
                    argsText = if (argsText.isEmpty()) argsText + arg.argName + ":" + argValue
                    else argsText + "," + arg.argName + ":" + argValue
                }
                // Keys are left unquoted and JSONObject's lenient parser accepts that. With no
                // session this yields
                // {object:JSONSystemService,method:GETANDROIDCLIENTVERSION,args:{AppName:"Value"}}.
                val request = JSONObject("{object:" + serviceName + sessionText + ",method:GETANDROIDCLIENTVERSION,args:{" + argsText + "}}")

                val connection = URL("https://" + hostName + ":" + MyApp.instance.vmHostPort).openConnection() as HttpsURLConnection
                try {
                    connection.readTimeout = 30000
                    connection.connectTimeout = 10000
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    clientConnInst.setPostRequestContent(connection, request)
                    connection.connect()
                    // A 200 reply is either an APK, which doWriteAPKUpgradeFile consumes and whose
                    // result becomes the version, or JSON that needs status "ok" and a result
                    // field. A 201 uses the response message, a 202 the body text, and any other
                    // code sets an error.
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        if (connection.contentType == "application/vnd.android.package-archive") {
                            serverAppVersion = clientConnInst.doWriteAPKUpgradeFile(connection.content as InputStream) as String
                        } else {
                            val inputStream = connection.inputStream
                            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                            val response = reader.readText()
                            reader.close()
                            inputStream.close()
                            val jsonResponse = gson.fromJson(response, JsonObject::class.java)
                            // A missing result with status "ok" leaves the version null, which
                            // later becomes the empty string and so means no update.
                            if (jsonResponse.has("status") && (jsonResponse.get("status").asString == "ok")) {
                                if (jsonResponse.has("result")) {
                                    serverAppVersion = gson.fromJson(gson.toJson(jsonResponse.get("result")), returnValueType)
                                }
                            } else {
                                clientConnInst.lastConnectionError = "Server error: " + (jsonResponse.get("status")?.asString ?: response)
                            }
                        }
                    } else if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
                        serverAppVersion = connection.responseMessage as String
                    } else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                        serverAppVersion = (connection.content as InputStream).bufferedReader().readText()
                    } else if (connection.responseMessage != null) {
                        clientConnInst.lastConnectionError = connection.responseMessage
                        // Escaped newline sequences from the server are turned into real line
                        // breaks for display.
                        clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
                    } else {
                        clientConnInst.lastConnectionError = "A network error has occurred. Please try again."
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // This catch also covers JSON parse failures and the cast of the response content,
                // and each becomes an ERROR: message.
                clientConnInst.lastConnectionError = "ERROR:" + (e.message ?: e)
            }
        }

        // Normalising null to the empty string lets the final comparison treat "no version
        // received" as "no update".
        if(serverAppVersion == null) serverAppVersion = ""

        // The error check comes before the comparison, so a set error wins even when a version was
        // read.
        if (clientConnInst.lastConnectionError != null)
        throw Exception(clientConnInst.lastConnectionError ?: "")

        // For example with myAppVersion "1.2", a server version "1.3" returns "1.3", while "1.2"
        // or an empty value returns "".
        return@withContext if (serverAppVersion != "" && myAppVersion != serverAppVersion) serverAppVersion else ""
    }

    suspend fun getAppUpdateUri(context: Context, myAppName: String): Uri = withContext(kotlinx.coroutines.Dispatchers.IO){
        return@withContext com.lorrovia.valuemobile.data.getAppUpdateUri(myAppName)
    }
}
