/*
 * Runs sign-in, sign-out and main-menu tests against a StandInServer process that is started fresh
 * before each test and stopped after it. Most tests reach a signed-in menu through startLoggedIn.
 * They then check the app's session state on MyApp.instance and the server's request log to see
 * what was sent. Sign-in and sign-out both go through the toolbar menu item with id 1, whose title
 * shows which of the two it will do.
 */
package com.lorrovia.valueplusmobile

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.valuemobile.data.MyApp
import com.lorrovia.valueplusmobile.ui.AssetEnquiryActivity
import com.lorrovia.valueplusmobile.ui.VPMainMenuActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, sign-out and the main menu, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private lateinit var server: StandInServer

    @Before fun startServer() { server = StandInServer() }
    @After fun stopServer() = server.close()

    /**
     * Toolbar item 1 is the sign-in item; its title reads "Login" while signed out and "Logout"
     * while signed in.
     */
    private fun VPMainMenuActivity.signInTitle() = view<Toolbar>(R.id.my_toolbar).menu.findItem(1).title.toString()

    @Test
    fun nextFetchesTheUsersCompaniesDefaultFirstAndTheirBranches() {
        // pointApp comes before startApp so that the very first request already goes to this
        // server.
        server.pointApp()
        val menu = startApp()
        val login = loginAs(menu, "jsmith")
        val companies = login.view<Spinner>(R.id.companyNameSpinner)
        // Companies arrive from the server on another thread, so the test waits until the spinner
        // has an adapter.
        waitUntil { companies.adapter != null }
        // The expected order puts the user's default company first, ahead of the others.
        assertEquals(listOf("Kestrel Holdings", "Tamarind Logistics"), (0 until companies.count).map { companies.adapter.getItem(it) })
        val branches = login.view<Spinner>(R.id.branchNameSpinner)
        waitUntil { branches.adapter != null }
        assertEquals(listOf("WLG", "AKL"), (0 until branches.count).map { branches.adapter.getItem(it) })
        // After Next the button must read Login, so the next press signs in.
        assertEquals("Login", login.buttonText(R.id.loginButton))
    }

    @Test
    fun loginShowsTheUserAndTheSixteenItemsAndLogoutEndsTheSession() {
        val menu = startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL")
        assertEquals("User: jsmith", menu.view<TextView>(R.id.userNameView).text.toString())
        assertEquals("Kestrel Holdings AKL", menu.view<TextView>(R.id.companyNameView).text.toString())
        val list = menu.view<RecyclerView>(R.id.menuRecyclerView)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(16, list.adapter!!.itemCount)
        assertEquals("Logout", menu.signInTitle())
        // Read before logout, because the logout ends the session.
        val session = MyApp.instance.userSession!!.SessionID

        // Clicking item 1 while signed in logs out. The title changes only after the server call
        // returns, hence the wait.
        shadowOf(menu).clickMenuItem(1)
        waitUntil { menu.signInTitle() == "Login" }
        assertEquals(View.INVISIBLE, list.visibility)
        assertFalse(MyApp.instance.isLoggedIn)
        // Log lines record each answered call as its name followed by "-> ok".
        assertTrue(server.requests().any { it.contains("JSONSystemService.DoLogout -> ok") })
        assertNull(MyApp.instance.cachedPwd)
        assertTrue(session != null)
    }

    @Test
    fun thePasswordIsStoredOnlyAsTheCachedOneAndGoesAtALogoutThatCannotReachTheServer() {
        val menu = startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL")
        // Scans every shared preference for the password text; CACHEDPWD must be the only key that
        // holds it.
        fun keysHoldingIt() = MyApp.instance.sharedPref.all.filterValues { "Kestrel-77" in it.toString() }.keys
        assertEquals(setOf("CACHEDPWD"), keysHoldingIt())
        // Closing the server first makes the logout unable to reach it. The test then waits for
        // the error dialog and expects the cached password removed anyway.
        server.close()
        shadowOf(menu).clickMenuItem(1)
        waitUntil { latestDialogMessage() != null }
        assertFalse(MyApp.instance.isLoggedIn)
        assertEquals(emptySet<String>(), keysHoldingIt())
    }

    @Test
    fun aWrongPasswordShowsTheRefusalAndStaysLoggedOut() {
        // A wrong password brings the server's refusal in a dialog. startLoggedIn still returns,
        // because it also stops waiting when a dialog shows.
        val menu = startLoggedIn(server, "jsmith", "wrong")
        assertEquals("Server error: Invalid password for user jsmith", latestDialogMessage())
        assertFalse(MyApp.instance.isLoggedIn)
        assertNull(MyApp.instance.cachedPwd)
        assertEquals("Login", menu.signInTitle())
    }

    @Test
    fun aMenuItemChecksForUpdateAndPermissionThenOpensWithTheSessionTitle() {
        val menu = startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL")
        // !! asserts that a screen opened; openMenuItem returns null when only a dialog appeared.
        val enquiry = openMenuItem(menu, "Asset Enquiry", AssetEnquiryActivity::class.java)!!
        assertEquals("Kestrel Holdings AKL (jsmith)", enquiry.supportActionBar!!.title)
        // Each log line is cut after its first space, leaving the call name and its outcome. The
        // version check must be logged before the successful security check.
        val calls = server.requests().map { it.substringAfter(' ') }
        assertTrue(calls.indexOfFirst { it.startsWith("JSONSystemService.GETANDROIDCLIENTVERSION") } <
            calls.indexOfFirst { it.startsWith("JSONSystemService.CheckSecurity -> ok") })
    }

    @Test
    fun aMenuItemTheUserMayNotUseIsRefused() {
        // No company or branch is chosen, so the spinners keep their first entries.
        val menu = startLoggedIn(server, "jsmith", "Kestrel-77")
        assertNull(openMenuItem(menu, "Asset Maintenance", AssetEnquiryActivity::class.java))
        assertEquals("No permission for this menu item (AssetMaintenance)", latestDialogMessage())
    }

    @Test
    fun anUnknownUserIsRefusedWhenItsCompaniesAreFetched() {
        server.pointApp()
        loginAs(startApp(), "nobody")
        waitUntil { latestDialogMessage() != null }
        assertEquals("Server error: Unknown user nobody", latestDialogMessage())
    }

    @Test
    fun aSessionTheServerNoLongerKnowsIsRefused() {
        val menu = startLoggedIn(server, "jsmith", "Kestrel-77", "Kestrel Holdings", "AKL")
        // A copy with only the session id replaced makes the next call carry an id the server
        // never issued.
        MyApp.instance.userSession = MyApp.instance.userSession!!.copy(SessionID = "expired")
        assertNull(openMenuItem(menu, "Asset Enquiry", AssetEnquiryActivity::class.java))
        assertEquals("Server error: Invalid session expired: not logged in, logged out or expired", latestDialogMessage())
    }
}
