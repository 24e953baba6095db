package app.paket.mile.activity.loginuser.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.api.ApiRequester
import app.backend.Backend
import app.paket.mile.PlayServicesPresent
import app.paket.mile.R
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.sync.PrefsStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J2, J3 (mocked position), J5, J7: start-up, organization and user login, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class, PlayServicesPresent.Installer::class])
class StartLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend.start(0)
        ApiRequester.baseUrl = backend.url()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        // The device is online (Robolectric's network has no internet capability of its own).
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    @After
    fun tearDown() = backend.stop()

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Idles the main looper until the condition gives a value (OkHttp answers on its own thread). */
    private fun <T> await(condition: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun texts(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun visit(v: View) {
            if (v is TextView) found += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(activity.window.decorView)
        return found
    }

    private fun loginScreen(): LoginActivity {
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", JSONObject().put("name", "demo").put("theme_colour", "#1565C0").toString())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return open(Intent(app, LoginActivity::class.java)) as LoginActivity
    }

    private fun typeAndLogin(login: LoginActivity, password: String) {
        login.findViewById<EditText>(R.id.f_login_email).setText("driver1@demo.test")
        login.findViewById<EditText>(R.id.f_login_password).setText(password)
        login.findViewById<View>(R.id.bt_login).performClick()
    }

    @Test
    fun organizationByNameOpensTheUserLogin() {
        val org = open(Intent(app, LoginOrganizationActivity::class.java))
        org.findViewById<EditText>(R.id.edtOrganizationLogin).setText("demo")
        org.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(LoginActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component!!.className)
        assertEquals("org1", JSONObject(PrefsStore.getString2("SHARED_ORGANIZATION_DATA", ""))["_id"])
    }

    @Test
    fun unknownOrganizationShowsTheError() {
        val org = open(Intent(app, LoginOrganizationActivity::class.java))
        org.findViewById<EditText>(R.id.edtOrganizationLogin).setText("nowhere")
        org.findViewById<View>(R.id.btnLogin).performClick()
        await { texts(org).firstOrNull { it.contains("Organization not found") } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mockedPositionIsRefused() {
        PrefsStore.putBoolean("SHARED_IS_MOCK_LOCATION", true)
        val login = loginScreen()
        typeAndLogin(login, "secret1")
        await { texts(login).firstOrNull { it == app.getString(R.string.info_cannot_using_mock_location) } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun changeOrganizationClearsItAndGoesBack() {
        val login = loginScreen()
        login.findViewById<View>(R.id.tv_change_organization).performClick()
        assertEquals(LoginOrganizationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("", PrefsStore.getString2("SHARED_ORGANIZATION_DATA", ""))
    }

    @Test
    fun forcedLogoutShowsTheNotice() {
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", JSONObject().put("name", "demo").toString())
        open(Intent(app, LoginActivity::class.java).putExtra("EXTRA_LOGOUT_MESSAGE", "UNAUTHENTICATED"))
        assertEquals(app.getString(R.string.info_force_logout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
