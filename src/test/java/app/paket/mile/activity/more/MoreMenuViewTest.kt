/*
 * Robolectric tests host MoreMenuView in a plain AppCompatActivity, logged in against a local
 * Backend, and check where its rows and buttons lead. openMoreTab gives each test a new backend,
 * login and fragment, and stopBackend ends the backend afterwards. Tests click a view, wait with
 * LoggedIn.await for a started activity or a server answer, and read the started Intent from the
 * activity's shadow. The logout test also sends the old token again, to show that the server no
 * longer accepts it.
 */
package app.paket.mile.activity.more

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.MainActivity
import app.paket.mile.activity.disablecloudauthenticator.view.DisableCloudAuthenticatorActivity
import app.paket.mile.activity.enableauthenticator.view.EnableAuthenticatorActivity
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.activity.more.view.MoreMenuView
import app.sync.PrefsStore
import app.sync.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The More tab as TaskListActivity shows it: log out, contact support and the organization's rows. */
@RunWith(RobolectricTestRunner::class)
class MoreMenuViewTest {
    private lateinit var backend: Backend
    private lateinit var activity: AppCompatActivity

    @Before
    fun openMoreTab() {
        backend = Backend.start(0)
        LoggedIn.start(backend)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow adds the fragment at once, so its buttons can be found straight after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreMenuView()).commitNow()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun logoutReachesTheServerClearsTheSessionAndOpensOrganizationLogin() {
        // The token is kept before the logout, so it can be put back later to test the server.
        val token = PrefsStore.getString("SHARED_TOKEN_LOGIN", "")
        activity.findViewById<Button>(R.id.btnMoreLogout).performClick()
        LoggedIn.await { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginOrganizationActivity::class.java.name, next.component!!.className)
        // The logout clears the stored token and the session's login.
        assertEquals("", PrefsStore.getString("SHARED_TOKEN_LOGIN", ""))
        assertNull(SessionManager.login)
        // The server dropped the token: the old one is refused now.
        PrefsStore.putString("SHARED_TOKEN_LOGIN", token)
        var refused: String? = null
        // Any answer ends the wait. A success stores "accepted", so an accepted token fails the
        // assertion with a clear value.
        ApiRequester.getFromEndpoint("keys", "keys", callback = object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) { refused = "accepted" }
            override fun onError(error: String?, clazzSimpleName: String) { refused = error }
        })
        LoggedIn.await { refused != null }
        // The refused token gets the login-failure message as the error.
        assertEquals("Login failed, please check your email or password.", refused)
    }

    /** The Authenticator row follows the server's MFA status, also after a logout and a new login with MFA on. */
    @Test
    fun authenticatorRowOpensTheScreenForTheServersMfaStatus() {
        // Clicks the row, waits for the answer about the MFA status, and takes the intent that was
        // started.
        fun opened(): Intent {
            activity.findViewById<Button>(R.id.btnMoreAuthenticator).performClick()
            LoggedIn.await { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }
        // The first account has MFA off, so the enable screen opens.
        assertEquals(EnableAuthenticatorActivity::class.java.name, opened().component!!.className)

        activity.findViewById<Button>(R.id.btnMoreLogout).performClick()
        // nextStartedActivity both waits and removes the login screen's intent, so opened() later
        // sees only the new one.
        LoggedIn.await { shadowOf(activity).nextStartedActivity != null }
        // The second account has MFA on.
        LoggedIn.start(backend, "driver3@demo.test", "secret3")
        // A new host activity and fragment are built, so the row reads the new login's status.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreMenuView()).commitNow()
        val disable = opened()
        assertEquals(DisableCloudAuthenticatorActivity::class.java.name, disable.component!!.className)
        val screen = Robolectric.buildActivity(DisableCloudAuthenticatorActivity::class.java, disable).setup().get()
        // The screen shows the enable date from the server, formatted as month, day, year and
        // time.
        assertEquals("January 15, 2026 at 09:30", screen.findViewById<TextView>(ViewIds.mfaEnabledDateText).text.toString())
    }

    @Test
    fun contactSupportOpensTheHelpdeskInTheBrowser() {
        activity.findViewById<Button>(R.id.btnMoreSupport).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser opens the helpdesk page for a new ticket.
        assertEquals("https://helpdesk.example/support/tickets/new", browser.dataString)
    }

    /** The organization's rows: one opens its flow in MainActivity, one shows the value fetched from its URL. */
    @Test
    fun orgRowsOpenTheirFlowAndShowTheValueFetchedFromTheirUrl() {
        // The organization data is loaded before a new fragment replaces the first one, so its
        // rows are built from that data.
        LoggedIn.withOrgData()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, MoreMenuView()).commitNow()
        val rows = activity.findViewById<RecyclerView>(R.id.rvMoreMenu)
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        // Waits until the second row's value has been fetched and shows the "0 of N done" form.
        LoggedIn.await { rows.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(ViewIds.MENU_TV_VALUE)?.text?.matches(Regex("0 of \\d+ done")) == true }
        assertEquals(listOf("New delivery", "Done today"), (0..1).map { row(it).findViewById<TextView>(ViewIds.MENU_TV_TITLE).text.toString() })
        // Today's tasks of the user, none done yet.
        assertTrue(row(1).findViewById<TextView>(ViewIds.MENU_TV_VALUE).text.matches(Regex("0 of [1-9]\\d* done")))

        // The first row opens its flow in MainActivity with the flow name as an extra.
        row(0).performClick()
        val flow = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, flow.component!!.className)
        assertEquals("Delivery", flow.getStringExtra("EXTRA_TASK_FLOW"))
    }
}
