/*
 * Sends a named service method call as a JSON POST over HTTPS and turns the reply into a value of
 * the caller's chosen type. When the launcher option is on, doJSONRequest first POSTs to a
 * launcher URL on a separate port and stops unless the reply starts with the expected success
 * prefix. It then builds a body of object, optional session, method and args, writes it with
 * setPostRequestContent, and branches on the response code. TypeReference carries the reified T so
 * Gson can build that type from the "result" node. APK replies are saved by doWriteAPKUpgradeFile
 * and returned as a content Uri, and every failure returns null with a message left in
 * lastConnectionError.
 */
package com.lorrovia.valuemobile.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Singleton that sends requests to the VM Application Server instance.
 *
 */
object ClientConnection
{
	// Cleared before the main request, so after a null return it tells a failure (message set)
	// apart from an "ok" reply that had no "result" node (still null).
	var lastConnectionError: String? = null
	// Sent as the app query parameter of the launcher URL.
	var appName: String = "ValueMobile"

	/**
	 * TypeReference abstract class allows passing of a generic return type into doJSONRequest.
	 * If generic types are not passed in to 'doJSONRequest' then the type returned from doJSONRequest
	 * cannot be determined and defaults to LinkedTreeMap.
	 */
	abstract class TypeReference<T> : Comparable<TypeReference<T>>
	{
		val type: Type

		init {
			// The anonymous subclass built in doJSONRequest has a superclass of TypeReference<X>,
			// so argument 0 is X. With T = List<Int>, X is List<Int> rather than a raw List,
			// because the inline reified T is fixed at each call site. A subclass that gives no
			// type argument fails this cast.
			val superClass = javaClass.genericSuperclass
			type = (superClass as ParameterizedType).actualTypeArguments[0]
		}

		/**
		 * All instances compare as equal.
		 */
		override fun compareTo(other: TypeReference<T>): Int { return 0; }
	}

	/**
	 * Output the jsonObject to the connection outputStream.
	 *
	 * @param conn
	 * @param jsonObject
	 */
	@Throws(IOException::class)
	fun setPostRequestContent(conn: HttpURLConnection, jsonObject: JSONObject) {
		// Must be set before outputStream is requested. Asking for the stream also opens the
		// connection, so the body goes out before the caller's connect().
		conn.doOutput = true
		val os = conn.outputStream
		val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
		writer.write(jsonObject.toString())
		writer.flush()
		// Closing the writer flushes and closes the underlying stream, which completes the request
		// body.
		writer.close()
		os.close()
	}

	/**
	 * Make a request to the VM Application Server.
	 *
	 * Uses the userSession object of the currently logged in user, if any, and returns response as a deserialized object.
	 *
	 * The call is expected to conform the the VM Application Server instances. The call will get the return result
	 * and deserialize into an object. We must know the type of the object that will be present in the 'result' JSON node.
	 * In order to set the type properly outside of this method we pass the return type to the method so we know what
	 * type to force upon the JSON deserializer. If not done in this fashion the return of the call would default to a Map.
	 *
	 * All return types must be defined unless they are returning a primitive type. For instance if doing a string return, specify the
	 * return type as String.
	 *
	 * @param serviceName Name of the java class to use on server
	 * @param methodName Method of the class to interface with
	 * @param args List<JsonArg>
	 * @return The deserialized result. Null if error.
	 */
	@Throws(IOException::class)
	inline fun <reified T> doJSONRequest(serviceName: String, methodName: String, args: List<JsonArg> = listOf()): T? {

		val retType = object: TypeReference<T>() {}.type
		val userSession = MyApp.instance.userSession
		val hostName = MyApp.instance.vmHostName
		if (MyApp.instance.vmUseHouston) {
			// The launcher is reached over plain http on its own port, while the main request
			// below uses https on vmHostPort.
			val houstonUrl = URL("http://$hostName:${MyApp.instance.vmHoustonPort}/DSLaunch/launch?app=$appName")

			val houstonConn = houstonUrl.openConnection() as HttpURLConnection
			try {
				houstonConn.readTimeout = 10000
				houstonConn.connectTimeout = 10000
				houstonConn.requestMethod = "POST"
				houstonConn.connect()
				lastConnectionError = "Unknown launcher error. Possible network error"
				val responseString = houstonConn.inputStream.bufferedReader().readText()
				lastConnectionError = null

				// Any other reply aborts the call, and its full text becomes the error message.
				if (!responseString.startsWith("Houston Success: ")) {
					lastConnectionError = responseString
					return null
				}
			}
			catch (ex: Exception) {
				// Uses the exception's toString when it has no message, so the error text is never
				// left blank.
				if (ex.message == null) {
					lastConnectionError = "LAUNCH NETWORK ERROR:$ex"
				}
				else {
					lastConnectionError =  "LAUNCH NETWORK ERROR:${ex.message}"
				}
				return null
			}
			finally {
				houstonConn.disconnect()
			}
		}

		lastConnectionError = null

		try {
			val gson = GsonBuilder().create()
			var sessionText = ""

			val requestJson = JSONObject()
			requestJson.put("object", serviceName)

			// With no logged-in user the body simply has no "session" key.
			if (userSession != null) {
				// The cached password is sent along with the session.
				userSession.Pwd = MyApp.instance.cachedPwd.toString()
				sessionText = gson.toJson(userSession)
				requestJson.put("session", JSONObject(sessionText))
			}

			requestJson.put("method", methodName)
			val argsJson = JSONObject()
			for (arg in args) {

				// Each value goes through Gson and is re-parsed, so it nests as a real JSON value.
				// For example, 5 becomes the number 5 and a data object becomes a nested
				// JSONObject, not a quoted string. JSONObject.NULL passes through as an explicit
				// JSON null. A repeated argName keeps only its last value.
				val jsonVal: Any? = if (arg.argVal == JSONObject.NULL) JSONObject.NULL else JSONTokener(gson.toJson(arg.argVal)).nextValue()
				argsJson.put(arg.argName, jsonVal)
			}
			requestJson.put("args", argsJson)

			val address = "https://$hostName:${MyApp.instance.vmHostPort}"

			val url = URL(address)
			val connection = url.openConnection() as HttpsURLConnection

			try {
				connection.readTimeout = 30000
				connection.connectTimeout = 10000
				connection.requestMethod = "POST"
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

				setPostRequestContent(connection, requestJson)

				// The body has already opened the connection, and a second connect() on an open
				// connection is ignored.
				connection.connect()

				// server returns 200 if function executed properly, otherwise non-200.
				if (connection.responseCode == HttpURLConnection.HTTP_OK) {

					// An APK reply skips JSON parsing, so the caller must ask for a type that a
					// Uri can be cast to.
					if (connection.contentType == "application/vnd.android.package-archive") {
						val clientAPK = connection.content as InputStream
						val retUri = doWriteAPKUpgradeFile(clientAPK)
						return retUri as T
					}

					val inputStream = connection.inputStream
					val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
					val retText = reader.readText()
					reader.close()
					inputStream.close()

					val rootNode = gson.fromJson(retText, JsonObject::class.java)
					// For example, {"status":"ok","result":[1,2]} with T = List<Int> returns
					// [1,2], while {"status":"ok"} returns null.
					if (rootNode.has("status") && (rootNode.get("status").asString == "ok")) {
						if (rootNode.has("result")) {
							val resultNode = gson.toJson(rootNode.get("result"))
							return gson.fromJson<T>(resultNode, retType)
						}
						return null
					} else {
						// Reports the status value, or the whole body when there is no "status"
						// key.
						lastConnectionError = "Server error: " + (rootNode.get("status")?.asString ?: retText)
						return null
					}
				}
				else if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
					// A 201 reply takes its value from the HTTP reason phrase, not the body. It is
					// returned as-is for String and otherwise parsed by Gson.
					val ret =  connection.responseMessage
					return if (retType == String::class.java) ret as T else gson.fromJson<T>(ret, retType)
				}
				else if (connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
					// A 202 reply reads the response body instead, with the same String-or-Gson
					// choice.
					val ret = (connection.content as InputStream).bufferedReader().readText()
					return if (retType == String::class.java) ret as T else gson.fromJson<T>(ret, retType)
				}
				else {
					if (connection.responseMessage != null)
					{
						lastConnectionError = connection.responseMessage

						// Turns a literal backslash followed by n into a real line break.
						lastConnectionError = lastConnectionError!!.replace("\\n", "\n")  //Replace any escaped "\n" with a real line break.

						return null
					}
					lastConnectionError = "A network error has occurred. Please try again."
					return null
				}
			} finally {
				connection.disconnect()
			}
		} catch (ex: Exception) {
			if (ex.message == null) {
				lastConnectionError = "ERROR:$ex"
			} else {
				lastConnectionError = "ERROR:${ex.message}"
			}
			return null
		}
	}

	// Copies the stream into myVMApp.apk in the app's files directory, replacing earlier contents,
	// and closes the input stream through use. It returns a content Uri from FileProvider whose
	// authority is the package name plus ".fileprovider", so a provider with that authority must
	// be declared for the app.
	@Throws(IOException::class)
	fun doWriteAPKUpgradeFile(clientApplicationFile: InputStream): Uri {
		clientApplicationFile.use { stream ->
			val apkFile = File(MyApp.instance.applicationContext.filesDir, "myVMApp.apk")
			apkFile.createNewFile()
			MyApp.instance.applicationContext.openFileOutput(apkFile.name, Context.MODE_PRIVATE).use {
				stream.copyTo(it)
			}
		}

		val apkFile = File(MyApp.instance.applicationContext.filesDir, "myVMApp.apk")

		return FileProvider.getUriForFile(
			MyApp.instance.applicationContext,
			MyApp.instance.applicationContext.packageName + ".fileprovider", apkFile
		)
	}
}
