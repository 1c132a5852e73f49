/*
 * Checks the app's cold start. It resolves the launcher activity from the package manager's launch
 * intent, as a home screen would, and builds it through Robolectric's full lifecycle. It then
 * checks the title, the Login toolbar item and the hidden menu list before login. savePicture
 * renders the window to a PNG under target/screens so the result can be viewed.
 */
package com.lorrovia.valueplusmobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the manifest's launcher activity, as a device would, and saves a picture of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun launcherOpensTheMainMenuLoggedOut() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns Class<*>, so the cast is unchecked; the assertion on launcher.name
        // then confirms which class was loaded.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as AppCompatActivity

        assertEquals("com.lorrovia.valueplusmobile.ui.VPMainMenuActivity", launcher.name)
        assertEquals("ValuePlus Mobile (ver 1.49)", activity.supportActionBar!!.title)
        val toolbar = activity.findViewById<Toolbar>(R.id.my_toolbar)!!
        // The Login item is looked up by the menu item id 1.
        assertEquals("Login", toolbar.menu.findItem(1).title)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.menuRecyclerView)!!.visibility)

        savePicture(activity, "start.png")
    }
}

/** Draws the activity's window into target/screens/<name>. */
fun savePicture(activity: Activity, name: String) {
    val root = activity.window.decorView
    // createBitmap rejects a zero width or height. coerceAtLeast(1) therefore keeps this from
    // failing when the decor view has not been laid out.
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/screens", name)
    // mkdirs creates target/screens on first use; when the folder already exists, its false result
    // is ignored.
    file.parentFile.mkdirs()
    // use closes the stream even if compress throws. The quality of 100 has no effect on lossless
    // PNG output.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
