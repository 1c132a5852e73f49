/*
 * Application subclass that exposes itself through a static instance and keeps host settings, the
 * cachedPwd string and the user session in one private SharedPreferences file. onCreate publishes
 * the instance, then applies any matching lines from myVMApp.ini through the same property
 * setters, so the overrides land in preferences and outlive the deleted file. Every getter reads
 * preferences on each call and falls back to a built-in default when the key is absent. The
 * session is stored as Gson JSON, and the user, company, branch and login values each come from a
 * fresh deserialization.
 */
package com.lorrovia.valuemobile.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import androidx.core.content.edit
import com.google.gson.Gson
import java.io.File

//Use this class as the ultra global class
class MyApp :Application()  {

    companion object {
        /**
         * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApp
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        //read ini file, in the scenario that the hostname and port requires changing via the file explorer
        //the file has to be placed in the app's external files directory as "myVMApp.ini"
        var inifile = File(applicationContext.getExternalFilesDir(null), "myVMApp.ini")
        if (inifile.exists()) {
            // Each line is split on '=' and only lines with exactly two parts are used, so
            // 'vmHostPort=8080' stores port 8080 while 'a=b=c' or a blank line is skipped; keys
            // match case-insensitively and values are not trimmed.
            inifile.forEachLine { line ->
                val value = line.split("=")
                if (value.size == 2)
                {
                    when {
                        // Only '1' or 'true' in any letter case gives true, so 'yes' or ' true'
                        // with a leading space stores false.
                        value[0].equals("vmUseHouston", ignoreCase = true) -> vmUseHouston = value[1].matches("1|true".toRegex(RegexOption.IGNORE_CASE))
                        value[0].equals("vmHoustonPort", ignoreCase = true) -> vmHoustonPort = value[1].toInt()
                        value[0].equals("vmHostName", ignoreCase = true) -> vmHostName = value[1]
                        value[0].equals("vmHostPort", ignoreCase = true) -> vmHostPort = value[1].toInt()
                    }
                }
            }

            //delete the ini file so that it cant be reused again
            inifile.delete()
        }

    }

    private val USERSESSION = "UserSession"
    private val CACHEDPWD = "CACHEDPWD"
    private val PREF_NAME = "ValueMobilePreferences"
    private val VMHOSTNAME = "VMHOSTNAME"
    private val VMHOSTPORT = "VMHOSTPORT"

    private val VMUSEHOUSTON = "VMUSEHOUSTON"
    private val VMHOUSTONPORT = "VMHOUSTONPORT"

    private val gson = Gson()
    /**
     * Lazy so the preferences file is opened on first use, once the application context exists.
     */
    val sharedPref: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    var cachedPwd: String?
        get() {
            if (sharedPref.contains(CACHEDPWD)) {
                return sharedPref.getString(CACHEDPWD, null)
            } else {
                return null
            }
        }
        set(value) {
            sharedPref.edit {
                putString(CACHEDPWD, value)
            }
        }

    /**
     * Defaults to true both when the key is missing and in getBoolean's own fallback; the edit
     * extension used by the setters applies changes asynchronously.
     */
    var vmUseHouston: Boolean
        get() {
            if (sharedPref.contains(VMUSEHOUSTON)) {
                return sharedPref.getBoolean(VMUSEHOUSTON, true)
            } else {
                return true
            }
        }
        set(value) {
            sharedPref.edit {
                putBoolean(VMUSEHOUSTON, value)
            }
        }

    var vmHoustonPort: Int
        get() {
            if (sharedPref.contains(VMHOUSTONPORT)) {
                return sharedPref.getInt(VMHOUSTONPORT, 5200)
            } else {
                return 5200
            }
        }
        set(value) {
            sharedPref.edit {
                putInt(VMHOUSTONPORT, value)
            }
        }

    var vmHostName: String
        get() {
            if (sharedPref.contains(VMHOSTNAME)) {
                return sharedPref.getString(VMHOSTNAME, "vm-server.example") ?: ""
            } else {
                return "vm-server.example"
            }
       }
        set(value) {
            sharedPref.edit {
                putString(VMHOSTNAME, value)
            }
        }

    var vmHostPort: Int
        get() {
            if (sharedPref.contains(VMHOSTPORT)) {
                return sharedPref.getInt(VMHOSTPORT, 37109)
            } else {
                return 37109
            }
        }
        set(value) {
            sharedPref.edit {
                putInt(VMHOSTPORT, value)
            }
        }

    /**
     * Each read deserializes a new object, so changes made to a returned session persist only
     * after it is assigned back here.
     */
    var userSession: UserSession?
        get() {
            return gettheUserSession()
        }
        set(value) {
            saveUserSession(value)
        }

    val userName: String?
        get() {
            // Throws NullPointerException when no session is stored or the stored JSON failed to
            // parse.
            return userSession!!.UserName
        }
    val companyName: String?
        get() {
            return userSession?.CompanyName
        }
    val branchName: String
        get() {
            // Gives an empty string, not null, when there is no session or no branch name.
            return userSession?.BranchName ?: ""
        }

    val isLoggedIn: Boolean
        get() {
            // Storing null makes Gson write the text null, which reads back as a null session, so
            // this becomes false.
            return userSession?.SessionID != null
        }

    private fun gettheUserSession(): UserSession? {
        try {
            return if (sharedPref.contains(USERSESSION)) {
                val userSessionStr = sharedPref.getString(USERSESSION, null)
                gson.fromJson(userSessionStr, UserSession::class.java)
            } else {
                null
            }
        }
        catch (e: Exception) {
            // Malformed stored JSON ends up here; the error goes to showErrorDialog and callers
            // see no session.
            showErrorDialog(this, "Session Error", e.message)
            return null
        }

    }

    private fun saveUserSession(userSession: UserSession?) {
        try {
            sharedPref.edit {
                putString(USERSESSION, gson.toJson(userSession))
            }
        }
        catch (e: Exception) {
            showErrorDialog(this, "Session Error", e.message)
        }
    }

    fun isLocationEnabled(): Boolean {
        try {
            var locman = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Either the GPS or the network provider counts; any exception in the lookup is
            // reported and falls through to false.
            if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true
            }
        }
        catch (e: Exception) {
            showErrorDialog(this,"Location Error", e.message)
        }
        return false
    }

}
