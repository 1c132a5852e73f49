/*
 * Gives the tests one way to run the app. StandInServer starts the server as a separate Java
 * process on free ports, and the other helpers drive screens the way a user would. Work finishes
 * on background threads, so waitUntil runs Robolectric's main looper in a poll until a view,
 * dialog or started intent shows the result. Screen changes are followed by taking the intent an
 * activity started last and building the target activity from it; results go back by hand through
 * receiveResult or callOnActivityResult. startApp must run before any login helper, and pointApp
 * before the app's first request.
 */
package com.lorrovia.valueplusmobile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valuemobile.ui.LoginActivity
import com.lorrovia.valueplusmobile.ui.VPMainMenuActivity
import com.lorrovia.valueplusmobile.ui.mMenuItems
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket

/**
 * The stand-in application server (stubs/server) as its own process on free ports, seeded from
 * stubs/server/seed.json after [seedChange]. Every request it answers is logged to [log].
 */
class StandInServer(seedChange: (String) -> String = { it }) : AutoCloseable {
    // Both ports are chosen before the process starts and are passed to it on its command line.
    val port = freePort()
    val launcherPort = freePort()
    // The server appends one line here for each request it answers; requests() reads the file
    // back.
    val log: File = File.createTempFile("stand-in", ".log")
    private val process: Process

    init {
        val dir = File("stubs/server").absoluteFile
        val seed = File.createTempFile("seed", ".json")
        // The seed is changed first. Then the quoted "app.apk" name is replaced by its absolute
        // path, so the process finds the package wherever it runs.
        seed.writeText(seedChange(File(dir, "seed.json").readText()).replace("\"app.apk\"", "\"${File(dir, "app.apk")}\""))
        // Runs on the same Java as the tests. It is given, in order, both ports, the trust store
        // and its password from the test's system properties, the seed path and the log path.
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp",
            "target/stub-server${File.pathSeparator}target/stub-server/gson.jar", "stubserver.StubServer",
            "$port", "$launcherPort", System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword"), seed.path, log.path
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Blocks until the process prints its first line; any line other than "ready" fails the
        // test before a request is made.
        if (process.inputStream.bufferedReader().readLine() != "ready") fail("stand-in server did not start")
    }

    /** Points the app at this server through its own connection settings. */
    fun pointApp() {
        // Writes MyApp's connection fields directly, with the launcher port going into
        // vmHoustonPort. MyApp must already exist when this runs.
        MyApp.instance.vmHostName = "localhost"
        MyApp.instance.vmHostPort = port
        MyApp.instance.vmHoustonPort = launcherPort
    }

    /** The requests the server has answered so far, one line each. */
    fun requests(): List<String> = log.readLines()

    override fun close() {
        process.destroy()
        // waitFor makes sure the process has ended before close returns.
        process.waitFor()
    }

    // Binding port 0 lets the system pick a free port; its number is read and the socket is closed
    // at once.
    private fun freePort() = ServerSocket(0).use { it.localPort }
}

/** Runs the main looper until [done] holds (network calls finish on other threads meanwhile). */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    // For the default of 15000 ms this sets the deadline 15,000,000,000 ns past System.nanoTime.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        // Idling runs the main-thread work already queued, such as results posted from network
        // threads, before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) fail("timed out waiting")
        // The short sleep gives background threads time to post their results.
        Thread.sleep(10)
    }
}

/** Runs [action] and waits for the dialog it leads to; returns that dialog's message. */
fun dialogAfter(action: () -> Unit): String? {
    // The earlier dialog is kept so that a new one is recognised by identity, even when its
    // message is the same.
    val before = ShadowAlertDialog.getLatestAlertDialog()
    action()
    waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== before }
    return latestDialogMessage()
}

/** Runs the main looper until the screen's progress bars have closed. */
fun settle() = waitUntil { ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing } }

/**
 * The text of each item, in adapter order.
 */
fun Spinner.items() = (0 until count).map { adapter.getItem(it).toString() }

/** The camera permission alone: on SDK 35, as on any Android from 11, the storage ones aren't granted. */
fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

/** The message of the newest alert dialog (error and message dialogs). */
fun latestDialogMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/**
 * Throws a NullPointerException when the id is not in the screen's views.
 */
fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    view<View>(id).performClick()
    // Idling after the click makes sure work posted by the click has run before the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Builds the activity that [from] started last, with its intent, as the system would. */
fun <T : Activity> followTo(from: Activity, cls: Class<T>): T = startedBy(from, cls).get()

/** As [followTo], with the controller that takes the activity through its life cycle. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> startedBy(from: Activity, cls: Class<T>): ActivityController<T> {
    // nextStartedActivity removes the intent it returns from the queue, so each started screen is
    // followed only once.
    val intent: Intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
    // Fails when the screen started last is of a different class.
    check(intent.component!!.className == cls.name) { "started ${intent.component}" }
    // setup takes the activity through create, start and resume.
    return Robolectric.buildActivity(cls, intent).setup()
}

/** The main menu from the app's start (state a new process would not have is cleared). */
fun startApp(): VPMainMenuActivity {
    // mLastClickTime is a top-level property held statically on ValueMobilePlatformKt, so it
    // outlives one test's activities within the JVM. Setting it to 0 gives each start the value a
    // fresh process would have.
    Class.forName("com.lorrovia.valuemobile.data.ValueMobilePlatformKt").getDeclaredField("mLastClickTime")
        .apply { isAccessible = true }.setLong(null, 0)
    return Robolectric.buildActivity(VPMainMenuActivity::class.java).setup().get()
}

/** Opens the login screen from the menu's "Login" item, types [user] and presses "Next". */
fun loginAs(menu: VPMainMenuActivity, user: String): LoginActivity {
    // Item 1 is the sign-in item, which opens the login screen while signed out.
    shadowOf(menu).clickMenuItem(1)
    val login = followTo(menu, LoginActivity::class.java)
    login.type(R.id.userNameText, user)
    // The first press is Next, which asks the server for the user's companies.
    login.click(R.id.loginButton)
    return login
}

/** The app from its launcher activity, logged in through its login screen. */
fun startLoggedIn(server: StandInServer, user: String, password: String, company: String? = null, branch: String? = null): VPMainMenuActivity {
    server.pointApp()
    val menu = startApp()
    val login = loginAs(menu, user)
    val companies = login.view<Spinner>(R.id.companyNameSpinner)
    // Companies load in the background; the spinner's adapter appears once they have arrived.
    waitUntil { companies.adapter != null }
    if (company != null) select(companies, company)
    val branches = login.view<Spinner>(R.id.branchNameSpinner)
    // Branches depend on the chosen company, so the wait also needs at least one entry.
    waitUntil { branches.adapter != null && branches.adapter.count > 0 }
    if (branch != null) select(branches, branch)
    login.type(R.id.passwordText, password)
    login.click(R.id.loginButton)
    // Stops waiting on either a finished login screen or an error dialog, so a refused login also
    // returns.
    waitUntil { login.isFinishing || latestDialogMessage() != null }
    // Robolectric does not pass the login's result back, so it is delivered to the menu with the
    // login's intent and result code.
    shadowOf(menu).receiveResult(login.intent, shadowOf(login).resultCode, null)
    return menu
}

fun select(spinner: Spinner, item: String) {
    // first throws when no entry's text matches, which fails the test.
    val i = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == item }
    spinner.setSelection(i)
    // Idling lets selection listeners run before the caller continues.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the main menu's item [name]; returns the screen it opened, or null when none opened. */
fun <T : Activity> openMenuItem(menu: VPMainMenuActivity, name: String, cls: Class<T>): T? = openMenuScreen(menu, name, cls)?.get()

/** As [openMenuItem], with the opened screen's controller. */
fun <T : Activity> openMenuScreen(menu: VPMainMenuActivity, name: String, cls: Class<T>): ActivityController<T>? {
    val list = menu.view<RecyclerView>(R.id.menuRecyclerView)
    // The position is looked up by ItemName in mMenuItems, on the understanding that it matches
    // the list's rows.
    val i = mMenuItems.indexOfFirst { it.ItemName == name }
    // Scrolling first makes sure the row has a view holder that can be clicked.
    list.scrollToPosition(i)
    shadowOf(Looper.getMainLooper()).idle()
    list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    // A tap leads either to a started screen or to a dialog; whichever appears first ends the
    // wait.
    waitUntil { shadowOf(menu).peekNextStartedActivity() != null || latestDialogMessage() != null }
    // peek leaves the intent queued, so startedBy can still take it.
    return if (shadowOf(menu).peekNextStartedActivity() != null) startedBy(menu, cls) else null
}

fun Activity.buttonText(id: Int): String = view<Button>(id).text.toString()

/** Clicks the button that shows [text] (buttons that have no id). */
fun Activity.clickText(text: String) {
    // Searches the view tree depth first and returns the first Button whose text matches exactly.
    fun find(v: View): View? = if (v is Button && v.text.toString() == text) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Throws a NullPointerException when no such button is on screen.
    find(window.decorView)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
