package app.paket.mile.activity.more

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.api.ApiRequester
import app.api.RequestCallback
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.activity.more.view.MoreMenuView
import app.sync.PrefsStore
import app.sync.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The More tab as TaskListActivity shows it: log out and contact support. */
@RunWith(RobolectricTestRunner::class)
class MoreMenuViewTest {
    private lateinit var backend: Backend
    private lateinit var activity: AppCompatActivity

    @Before
    fun openMoreTab() {
        backend = Backend.start(0)
        LoggedIn.start(backend)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreMenuView()).commitNow()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun logoutReachesTheServerClearsTheSessionAndOpensOrganizationLogin() {
        val token = PrefsStore.getString("SHARED_TOKEN_LOGIN", "")
        activity.findViewById<Button>(R.id.btnMoreLogout).performClick()
        LoggedIn.await { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginOrganizationActivity::class.java.name, next.component!!.className)
        assertEquals("", PrefsStore.getString("SHARED_TOKEN_LOGIN", ""))
        assertNull(SessionManager.login)
        // The server dropped the token: the old one is refused now.
        PrefsStore.putString("SHARED_TOKEN_LOGIN", token)
        var refused: String? = null
        ApiRequester.getFromEndpoint("keys", "keys", callback = object : RequestCallback {
            override fun onStart() {}
            override fun onFinish() {}
            override fun onSuccess2(clazzSimpleName: String, response: String?) { refused = "accepted" }
            override fun onError(error: String?, clazzSimpleName: String) { refused = error }
        })
        LoggedIn.await { refused != null }
        assertEquals("Login failed, please check your email or password.", refused)
    }

    @Test
    fun contactSupportOpensTheHelpdeskInTheBrowser() {
        activity.findViewById<Button>(R.id.btnMoreSupport).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://helpdesk.example/support/tickets/new", browser.dataString)
    }
}
