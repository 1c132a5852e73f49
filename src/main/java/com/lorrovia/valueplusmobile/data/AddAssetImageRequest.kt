/*
 * Sends one image to the asset service and returns the server's copy, doing all network work on
 * Dispatchers.IO. When vmUseHouston is set, it first POSTs to the DSLaunch launcher over plain
 * HTTP and stops unless the reply begins with "Houston Success: ". It then builds a request string
 * naming the object, session, method and arguments, parses it with JSONObject and POSTs it over
 * HTTPS to vmHostName:vmHostPort. Failures are not thrown inside the block. They are recorded in
 * the shared clientConn.lastConnectionError, and the check after the block raises any recorded
 * error as an Exception.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun addAssetImageRequest (
    iJSONImage: VPJSONImage ) : VPJSONImage = withContext(Dispatchers.IO) {

    val methodArgList = listOf(
        JsonArg("JSONImage", iJSONImage)
    )

    val clientConn: ClientConnection = ValuePlusService.clientConnInst

    val objectName = ValuePlusService.assetServiceName
    val methodName = VPServiceMethods.JSONDoAddAssetImage.name
    val t = AddAssetImageTypeReference()
    val tt =  t.type

    val userSession = MyApp.instance.userSession
    val hostName = MyApp.instance.vmHostName

    // The run block yields the parsed image or null, and it ends early with return@run null when
    // the launcher step fails.
    val internalRtn = run {

        if (MyApp.instance.vmUseHouston) {
            val houstonUrl = URL("http://" + hostName + ":" +
                    MyApp.instance.vmHoustonPort
                    + "/DSLaunch/launch?app=" + clientConn.appName)

            val houstonConn =
                houstonUrl.openConnection() as HttpURLConnection

            var houstonOkay = false

            try {
                houstonConn.readTimeout = 10000
                houstonConn.connectTimeout = 10000
                houstonConn.requestMethod = "POST"

                houstonConn.connect()  // should block until connected

                clientConn.lastConnectionError =
                    "Unknown launcher error. Possible network error"

                val stream = houstonConn.inputStream

                val resReader = stream.bufferedReader()

                val content = resReader.readText()


                clientConn.lastConnectionError = null


                // A reply such as "Houston Success: started" lets the request go on. Any other
                // body, for example "no such app", becomes the error text itself.
                if (!content.startsWith("Houston Success: ")) {
                    // Houston answered with an error message
                    clientConn.lastConnectionError = content
                    houstonOkay = false
                } else {
                    houstonOkay = true
                }
            } catch (t: Exception) {
                if (t.message == null) {
                    clientConn.lastConnectionError =
                        "LAUNCH NETWORK ERROR:" + t
                } else {
                    clientConn.lastConnectionError =
                        "LAUNCH NETWORK ERROR:" + t.message
                }
                houstonOkay = false
            } finally {
                houstonConn.disconnect()
            }
            // Returning null skips the service call. The elvis then supplies a default
            // VPJSONImage, but the error set above makes the final check throw.
            if (!houstonOkay) {
                // lastConnectionError was set above
                return@run null
            }
        }

        // The error is cleared only after the launcher step has passed, so an error left on the
        // shared instance by an earlier call cannot make this one throw.
        clientConn.lastConnectionError = null

        val gsonConn = GsonBuilder().create()

        var theRtn: VPJSONImage? = null

        var urlConn: HttpsURLConnection? = null

        try {
            var argsStr = ""
            var sessionStr = ""


            if (userSession != null) {
                // set the current clear text password on the session
                userSession?.Pwd = MyApp.instance.cachedPwd.toString()
                sessionStr = ",session:" + gsonConn.toJson(userSession)
            }


            // With the single argument the text becomes
            // {object:<objectName>,session:{...},method:<methodName>,args:{JSONImage:{...}}}. Keys
            // are unquoted, and the session part is absent when userSession is null.
            var inputStr = "{object:" + objectName + sessionStr +
                    ",method:" + methodName + ",args:{"

            for (arg in methodArgList) {
                var argStr: String

                // if the json string is null, then we can't have the string "null"
                if (arg.argVal == JSONObject.NULL) {
                    argStr = "NULL"
                } else {
                    argStr = gsonConn.toJson(arg.argVal)
                }

                // Only the first argument is added without a leading comma, so two arguments a and
                // b would give a:<json>,b:<json>.
                if (argsStr.length == 0) {
                    argsStr = arg.argName + ":" + argStr
                } else {
                    argsStr = argsStr + "," + arg.argName + ":" + argStr
                }
            }
            inputStr = inputStr + argsStr + "}}"

            // JSONObject accepts the unquoted keys. Text it cannot parse throws, and the catch
            // below turns that into an "ERROR:" message.
            val requestObj = JSONObject(inputStr)

            val url = URL("https://" + hostName + ":" +
                    MyApp.instance.vmHostPort)

            val conn = url.openConnection() as HttpsURLConnection
            urlConn = conn

            conn.readTimeout = 30000
            conn.connectTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty(
                "Content-Type", "application/json; charset=utf-8");

            clientConn.setPostRequestContent(conn, requestObj)

            conn.connect()

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                if (conn.getContentType() == "application/vnd.android.package-archive") {
                    theRtn = clientConn.doWriteAPKUpgradeFile(conn.content as InputStream) as VPJSONImage  // todo this is wrong
                } else {

                    val stream = conn.inputStream

                    val resReader = BufferedReader(
                        InputStreamReader(stream, "UTF-8"))

                    val content = resReader.readText()

                    resReader.close()

                    stream.close()

                    val myResponseObject =
                        gsonConn.fromJson(content, JsonObject::class.java)

                    // Only a status of exactly "ok" counts as success. If "result" is missing,
                    // theRtn stays null and the caller gets a default VPJSONImage with no error.
                    if (myResponseObject.has("status") &&
                        (myResponseObject.get("status").asString == "ok"))
                    {
                        if (myResponseObject.has("result")) {
                            // The result element is serialised back to text and then parsed again
                            // with tt, the type taken from AddAssetImageTypeReference.
                            theRtn = gsonConn.fromJson<VPJSONImage>(gsonConn
                                .toJson(myResponseObject.get("result")), tt)
                        }
                    } else {
                        // For {"status":"denied"} the error is "Server error: denied". When there
                        // is no status field, the whole body follows the prefix.
                        clientConn.lastConnectionError = "Server error: " +
                                (myResponseObject.get("status")?.asString ?: content)
                    }

                }
            } else {

                if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                    theRtn = gsonConn.fromJson<VPJSONImage>(conn.responseMessage, tt)
                } else if (conn.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    theRtn = gsonConn.fromJson<VPJSONImage>((conn.content as InputStream).bufferedReader().readText(), tt)
                } else {

                    // For any other status code the response message is stored, with literal
                    // backslash-n pairs turned into real newlines, so Bad\nInput shows on two
                    // lines.
                    if (conn.responseMessage != null) {
                        clientConn.lastConnectionError = conn.responseMessage
                        // fix up response message errors
                        var temp: String = clientConn.lastConnectionError as String
                        temp = temp.replace("\\n", "\n")
                        clientConn.lastConnectionError = temp
                    } else {
                        clientConn.lastConnectionError =
                            "A network error has occurred. Please try again."
                    }
                }

            }

        } catch (t: Exception) {
            // Any exception, including I/O and parse failures, ends the call as an "ERROR:"
            // message rather than leaving the block.
            if (t.message == null) {
                clientConn.lastConnectionError = "ERROR:" + t
            } else {
                clientConn.lastConnectionError = "ERROR:" + t.message
            }
        } finally {
            if (urlConn != null) {
                urlConn.disconnect()
            }
        }

        // A null here, from the launcher step or from a reply without a result, becomes a default
        // VPJSONImage through the elvis below.
        theRtn
    } ?: VPJSONImage()

    // This reads the same shared instance as clientConn. Any recorded error becomes an Exception
    // with that text, so a default image is returned only when no error was set.
    if (ValuePlusService.clientConnInst.lastConnectionError != null) {
        throw Exception(ValuePlusService.clientConnInst.lastConnectionError)
    }
    internalRtn
}
