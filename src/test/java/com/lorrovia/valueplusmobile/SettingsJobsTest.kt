/*
 * Checks the settings screen's connection fields, the ini file read when MyApp starts, the update
 * check, and the launch step that comes before any server call. Server tests run StandInServer
 * inside use, so the process stops even when an assertion fails. Several tests first change the
 * server's seed text by plain string replacement to make it reply differently. Results are read
 * from the server's request log, the newest alert dialog and the intents the application starts.
 */
package com.lorrovia.valueplusmobile

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Connection settings, the start-up ini file, the update check and the launcher. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /**
     * Follows the main menu's settings item, so SettingsActivity gets the intent the menu sent.
     */
    private fun openSettings(): SettingsActivity {
        val menu = startApp()
        shadowOf(menu).clickMenuItem(R.id.action_settings)
        return followTo(menu, SettingsActivity::class.java)
    }

    @Test
    fun settingsShowTheConnectionAndSaveIsUsedByTheNextRequest() = StandInServer().use { server ->
        val settings = openSettings()
        // pointApp is not called first, so the fields show the connection values the app starts
        // with.
        assertEquals("vm-server.example", settings.view<EditText>(R.id.hostNameEdit).text.toString())
        assertEquals("37109", settings.view<EditText>(R.id.portNumberEdit).text.toString())
        assertTrue(settings.view<CheckBox>(R.id.useLauncherButton).isChecked)
        assertEquals("5200", settings.view<EditText>(R.id.launcherPortEdit).text.toString())

        // The fields are set to this server's ports; Save must store them and finish the screen.
        settings.type(R.id.hostNameEdit, "localhost")
        settings.type(R.id.portNumberEdit, "${server.port}")
        settings.type(R.id.launcherPortEdit, "${server.launcherPort}")
        settings.clickText("Save")
        assertTrue(settings.isFinishing)

        // A fresh menu and login show that the next request uses the saved values, since pointApp
        // is never called in this test.
        val menu = startApp()
        val login = loginAs(menu, "mchen")
        waitUntil { login.view<Spinner>(R.id.companyNameSpinner).adapter != null }
        assertTrue(server.requests().any { it.contains("JSONSystemService.CompaniesPerUser -> ok") })
    }

    @Test
    fun theIniFileSetsTheConnectionAtStartAndIsDeleted() {
        val app = RuntimeEnvironment.getApplication() as MyApp
        val ini = File(app.getExternalFilesDir(null), "myVMApp.ini")
        // The last line repeats vmHostPort with spaces around "=". The expected port is still
        // 8443, so that line must not take effect.
        ini.writeText("vmHostName=assets.example\nvmHostPort=8443\nvmUseHouston=0\nvmHoustonPort=5300\nvmHostPort = 1\n")
        // onCreate is called again by hand so MyApp reads the file, which was written after the
        // application was created.
        app.onCreate()
        assertEquals("assets.example", app.vmHostName)
        assertEquals(8443, app.vmHostPort)
        assertFalse(app.vmUseHouston)
        assertEquals(5300, app.vmHoustonPort)
        // The file must be gone after it is read, so its settings apply at only one start.
        assertFalse(ini.exists())
    }

    @Test
    fun checkForUpdateSaysNoUpdateWhenTheVersionsMatch() = StandInServer().use { server ->
        server.pointApp()
        openSettings().clickText("Check for update")
        waitUntil { latestDialogMessage() != null }
        assertEquals("No update available", latestDialogMessage())
    }

    @Test
    fun aNewerServerVersionIsDownloadedAndOfferedForInstall() = StandInServer({ it.replace("\"Version\": \"1.49\"", "\"Version\": \"1.50\"") }).use { server ->
        server.pointApp()
        openSettings().clickText("Check for update")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Waits for either outcome, so a failure shows up as a dialog rather than a timeout.
        waitUntil { app.peekNextStartedActivity() != null || latestDialogMessage() != null }
        assertEquals(null, latestDialogMessage())
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent reaches the downloaded file through the app's file provider.
        assertEquals("content://com.lorrovia.valueplusmobile.fileprovider/files/myVMApp.apk", install.data.toString())
        val apk = File(RuntimeEnvironment.getApplication().filesDir, "myVMApp.apk")
        // The file saved in filesDir must match the server's app.apk byte for byte.
        assertTrue(apk.readBytes().contentEquals(File("stubs/server/app.apk").readBytes()))
    }

    @Test
    fun checkForUpdateReadsAVersionSentAsTheReplysContent() =
        StandInServer({ it.replaceFirst("{", "{\"contentReplies\": [\"GETANDROIDCLIENTVERSION\"],") }).use { server ->
            server.pointApp()
            openSettings().clickText("Check for update")
            waitUntil { latestDialogMessage() != null }
            assertEquals("No update available", latestDialogMessage())
        }

    @Test
    fun aRefusedLaunchShowsTheLauncherTextAndSendsNothingToTheServer() =
        StandInServer({ it.replace("\"AppName\": \"ValuePlusMobile\"", "\"AppName\": \"OtherApp\"") }).use { server ->
            server.pointApp()
            loginAs(startApp(), "jsmith")
            waitUntil { latestDialogMessage() != null }
            assertEquals("Houston Failure: unknown application ValuePlusMobile", latestDialogMessage())
            // No JSONSystemService call may appear in the log, so the refusal must stop the login
            // before any server request.
            assertTrue(server.requests().none { it.contains("JSONSystemService") })
        }
}
