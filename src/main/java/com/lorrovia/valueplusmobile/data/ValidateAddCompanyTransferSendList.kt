/*
 * Validates a list of company transfer sends through the asset service and returns the VPTransfer
 * list it reports. As an extension on ValuePlusService, it reads clientConnInst and
 * assetServiceName from its receiver. Launcher failures throw at once. Decoded replies are
 * returned straight from inside the connection scope. Other failures are left in
 * lastConnectionError for the check at the end. No dispatcher switch happens here, so the blocking
 * calls run in the caller's coroutine context.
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

suspend fun ValuePlusService.validateAddCompanyTransferSendListBlock(
	TransferSendList: List<VPCompanyTransferSend>
): List<VPTransfer> {
	val methodName = VPServiceMethods.ValidateAddCompanyTransferSendList.name
	// Supplies the List<VPTransfer> type that Gson is given for each decode below.
	val type = object : ClientConnection.TypeReference<List<VPTransfer>>() {}.type
	val userSession = MyApp.instance.userSession
	val hostName = MyApp.instance.vmHostName
	
	// map all the params into a list
	val params = listOf(
		JsonArg("TransferList", TransferSendList),
	) // listOf()
	
	if (MyApp.instance.vmUseHouston) {
		val appName = clientConnInst.appName
		val launchUrl =
			"http://$hostName:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=$appName"
		
		val connection = URL(launchUrl).openConnection() as HttpURLConnection
		try {
			connection.setReadTimeout(10000)
			connection.setConnectTimeout(10000)
			connection.setRequestMethod("POST")
			connection.connect()
			clientConnInst.lastConnectionError = "Unknown launcher error. Possible network error"
			val launchResult = connection.inputStream.bufferedReader().readText()
			clientConnInst.lastConnectionError = null
			if (!launchResult.startsWith("Houston Success: ")) {
				clientConnInst.lastConnectionError = launchResult
				// This throw is caught by the catch just below, so the reported message becomes
				// "LAUNCH NETWORK ERROR:" followed by the launcher's reply text.
				throw Exception(clientConnInst.lastConnectionError)
			}
		} catch (e: Exception) {
			if (e.message == null)
				clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e
			else
				clientConnInst.lastConnectionError = "LAUNCH NETWORK ERROR:" + e.message
			// A launcher failure ends the call here, so the service request is never sent.
			throw Exception(clientConnInst.lastConnectionError)
		} finally {
			connection.disconnect()
		}
	}
	
	// reset any old connection errors
	clientConnInst.lastConnectionError = null
	try {
		val gsonBuilder = GsonBuilder()
		val gson = gsonBuilder.create()
		
		var header = ""
		// send the session when there is one
		if (userSession != null) {
			// The cached password is copied into the session before serialization, so it is sent
			// inside the session field.
			userSession.Pwd = MyApp.instance.cachedPwd.toString()
			header = ",session:" + gson.toJson(userSession)
		}
		
		// With no session, the finished text is {object:S,method:M,args:{TransferList:[...]}},
		// with unquoted keys.
		var prmStr = "{object:" + assetServiceName + header + ",method:" + methodName + ",args:{"
		var prmList = ""
		// iterate the names and values and gsonify them
		for (prm in params) {
			var prmVal = ""
			// A JSONObject.NULL argument is sent as the bare word NULL instead of going through
			// Gson.
			if (prm.argVal == JSONObject.NULL) {
				prmVal = "NULL"
			} else {
				prmVal = gson.toJson(prm.argVal)
			}
			if (prmList.length == 0) prmList = prmList + prm.argName + ":" + prmVal
			else prmList = prmList + "," + prm.argName + ":" + prmVal
		}
		prmStr = prmStr + prmList + "}}"
		// Malformed request text throws here and becomes an "ERROR:" message through the outer
		// catch.
		val requestObj = JSONObject(prmStr)
		
		val catStr = "https://$hostName:${MyApp.instance.vmHostPort}"
		val url = URL(catStr)
		// with makes the connection the receiver. A return inside it leaves the whole function,
		// and the finally still disconnects first.
		with(url.openConnection() as HttpsURLConnection) {
			try {
				setReadTimeout(30000)
				setConnectTimeout(10000)
				setRequestMethod("POST")
				setRequestProperty("Content-Type", "application/json; charset=utf-8")
				
				clientConnInst.setPostRequestContent(this, requestObj)
		
				connect()
				var responseCode = this.responseCode
				if (responseCode == HttpURLConnection.HTTP_OK) {
					if (this.contentType == "application/vnd.android.package-archive") {
						// A reply with the Android package content type goes to the upgrade-file
						// writer, and that call's return value is the result.
						return clientConnInst.doWriteAPKUpgradeFile(this.content as InputStream) as List<VPTransfer>
					} else {
						var ins: InputStream = this.inputStream
						var reader = BufferedReader(InputStreamReader(ins, "UTF-8"))
						var result = reader.readText()
						reader.close()
						ins.close()
						val map = gson.fromJson(result, JsonObject::class.java)
						if (map.has("status") && (map.get("status").getAsString() == "ok")) {
							if (map.has("result")) {
								// A result that Gson decodes to null, such as a JSON null, is
								// replaced with an empty list.
								return gson.fromJson(gson.toJson(map.get("result")), type) ?: emptyList<VPTransfer>()
							}
						} else {
							// With no status field, the raw body is used in the message instead.
							clientConnInst.lastConnectionError =
								"Server error: " + (map.get("status")?.getAsString() ?: result)
						}
					}
				} else if (this.responseCode == HttpURLConnection.HTTP_CREATED) {
					// For 201, the HTTP status message text is decoded, not the body.
					return gson.fromJson(this.responseMessage, type) ?: emptyList<VPTransfer>()
				} else if (this.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
					return gson.fromJson((this.content as InputStream).bufferedReader().readText(), type) ?: emptyList<VPTransfer>()
				} else {
					// Failure message from server
					if (this.responseMessage != null) {
						clientConnInst.lastConnectionError = this.responseMessage
						// turn escaped newlines from the server into real ones
						clientConnInst.lastConnectionError = clientConnInst.lastConnectionError!!.replace("\\n", "\n")
					} else {
						clientConnInst.lastConnectionError =
							"A network error has occurred. Please try again."
					}
				}
			} finally {
				this.disconnect()
			}
		}
	} catch (e: Exception) {
		// An exception without a message is reported by its string form, which names the class.
		if (e.message == null)
			clientConnInst.lastConnectionError = "ERROR:" + e
		else
			clientConnInst.lastConnectionError = "ERROR:" + e.message
	} // end try-catch
	if(clientConnInst.lastConnectionError != null) {
		throw Exception(clientConnInst.lastConnectionError)
	}
	// Reached only when nothing returned earlier and no error was set, for example an ok reply
	// with no result field.
	return emptyList<VPTransfer>()
} // end validateAddCompanyTransferSendList
