/*
 * Drives the settings screen's location and scan tests and the camera screen under Robolectric.
 * Permissions and a GPS fix are set through shadows before any screen starts. Each test reaches
 * its screen from the main menu's settings item and follows every started intent with followTo, so
 * the screens get the intents the app itself built. Results between screens are carried by hand:
 * CameraActivity is built from the scan screen's request intent, and the camera's result code and
 * intent are fed back into the scan screen.
 */
package com.lorrovia.valueplusmobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.widget.TextView
import com.lorrovia.valuemobile.ui.CameraActivity
import com.lorrovia.valuemobile.ui.MapsActivity
import com.lorrovia.valuemobile.ui.ScanTestActivity
import com.lorrovia.valuemobile.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings' location and scan tests, and the camera. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * A getter, so each read returns the application Robolectric has set up for the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Opens settings the way a user would, through the main menu's settings item, so
     * SettingsActivity receives the exact intent the menu built.
     */
    private fun settings(): SettingsActivity {
        val menu = startApp()
        shadowOf(menu).clickMenuItem(R.id.action_settings)
        return followTo(menu, SettingsActivity::class.java)
    }


    @Test
    fun locationTestShowsTheFixedMarkerAndMeAtTheDeviceLocation() {
        // The permissions and the fix are both in place before the maps screen starts, so its
        // first request for a location finds them.
        grantLocation()
        setDeviceLocation(-36.8485, 174.7633)
        val settings = settings()
        settings.clickText("Location test")
        val maps = followTo(settings, MapsActivity::class.java)
        // The location reaches the screen after it has started, so the main looper is run until
        // the "Me" line has been written.
        waitUntil { maps.view<TextView>(R.id.map).text.contains("Me") }
        // The marker line is fixed. The Me and Camera lines must both equal the fix set above,
        // which shows the camera was moved to the device's position.
        assertEquals(
            "Marker in Johannesburg: -26.195246, 28.034088\nMe: -36.8485, 174.7633\nCamera: -36.8485, 174.7633",
            maps.view<TextView>(R.id.map).text.toString()
        )
    }

    @Test
    fun locationTestWithoutPermissionAsksForIt() {
        // No location permission is granted here, so opening the maps screen must end in a request
        // for fine location rather than a map.
        val settings = settings()
        settings.clickText("Location test")
        val maps = followTo(settings, MapsActivity::class.java)
        val asked = shadowOf(maps).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun takePictureWritesTheScanImageAndReturnsOkWhileSwitchAndFlashChangeLensAndTorch() {
        grantCamera()
        // Each switch click flips the lens and each flash click flips the torch, so the second
        // round brings both back to Back and Off.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        camera.click(R.id.fabSwitchCamera)
        camera.click(R.id.fabFlash)
        assertEquals("Camera on: lens Front, flash Torch", camera.view<TextView>(R.id.cameraView).text.toString())
        camera.click(R.id.fabSwitchCamera)
        camera.click(R.id.fabFlash)
        assertEquals("Camera on: lens Back, flash Off", camera.view<TextView>(R.id.cameraView).text.toString())

        // Taking the picture must write a non-empty scan_image.bmp in the app's external pictures
        // folder, set RESULT_OK and finish the screen.
        camera.click(R.id.fabCamera)
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan_image.bmp").length() > 0)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertTrue(camera.isFinishing)
    }

    @Test
    fun scanTestTakesAPictureThroughTheCameraAndShowsIt() {
        grantCamera()
        val settings = settings()
        settings.clickText("Scan test")
        val scan = followTo(settings, ScanTestActivity::class.java)
        // The scan screen starts the camera for a result when it opens; its request intent is
        // reused so the camera sees exactly what the scan screen sent.
        val request = shadowOf(scan).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup().get()
        camera.click(R.id.fabCamera)
        // Robolectric does not route results between activities, so the camera's result code and
        // intent are delivered to the scan screen by hand.
        shadowOf(scan).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertTrue(scan.imageView.drawable is BitmapDrawable)
    }

    @Test
    fun scanTestGetsThePictureTakenOnTheCameraRestartedOnceThePermissionIsGranted() {
        val settings = settings()
        settings.clickText("Scan test")
        val scan = followTo(settings, ScanTestActivity::class.java)
        val request = shadowOf(scan).nextStartedActivityForResult
        // Camera permission has not been granted yet, so this first camera screen must ask for it.
        val first = Robolectric.buildActivity(CameraActivity::class.java, request.intent).setup()
        assertTrue(shadowOf(first.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // The grant comes before the resume, so the screen finds the permission when it returns;
        // it must then start a new camera screen and finish itself.
        grantCamera()
        first.pause().resume() // the permission prompt closes
        val restart = shadowOf(first.get()).nextStartedActivity
        assertTrue(first.get().isFinishing)
        // Only with this flag does Android hand the scan test's pending request on to the restarted screen;
        // Robolectric forwards nothing, so the test delivers the restarted screen's result as Android would
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        // The restarted camera is built from the restart intent, as Android would build it.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, restart).setup().get()
        camera.click(R.id.fabCamera)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // The scan screen's original request code is used, because a forwarded result comes back
        // under that code.
        shadowOf(scan).callOnActivityResult(request.requestCode, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan_image.bmp").length() > 0)
        assertNotNull((scan.imageView.drawable as BitmapDrawable).bitmap)
    }
}

/**
 * Grants fine and coarse location to the test application; it must be called before the screen
 * that checks them starts.
 */
fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Gives the device a GPS fix, as its location hardware would. */
fun setDeviceLocation(latitude: Double, longitude: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is enabled before the fix is simulated, so the fix comes from a provider that reports
    // itself enabled.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        // The fix is stamped with the current time and a 5 m accuracy.
        time = System.currentTimeMillis()
    })
}
