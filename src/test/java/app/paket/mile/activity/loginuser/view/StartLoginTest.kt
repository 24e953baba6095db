/*
 * Follows the path from start-up to a logged-in home: the splash, organization login, user login
 * and task list activities are each built from the intent the previous one started. setUp clears
 * the in-memory session, starts a Backend, points ApiRequester at it, fixes ANDROID_ID and marks
 * the network online; tearDown stops the current backend. Replies arrive on OkHttp's thread, so
 * await idles the main looper and polls a condition. Results are read from dialogs, toasts, the
 * text of every TextView, started intents, PrefsStore values and the requests the backend
 * recorded. The class-level shadows apply to every test.
 */
package app.paket.mile.activity.loginuser.view

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import app.api.ApiRequester
import app.backend.Backend
import app.paket.mile.FusedLocationOnLocationManager
import app.paket.mile.LoggedIn
import app.paket.mile.PlayServicesPresent
import app.paket.mile.R
import app.paket.mile.activity.SplashScreenActivity
import app.paket.mile.activity.loginorganization.view.LoginOrganizationActivity
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.tools.LocationReceiver
import app.sync.PrefsStore
import app.sync.SessionManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Start-up, organization and user login (a mocked position refused), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class, PlayServicesPresent.Installer::class, FusedLocationOnLocationManager::class])
class StartLoginTest {
    /**
     * JUnit makes a new instance for each test, so this reads the application of the test that is
     * running.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * orgAndUserLoginOpenTheHomeInTheOrgDataTheme replaces this field, and tearDown stops
     * whichever backend it holds at the end.
     */
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        // A new process: no session in memory from an earlier test.
        SessionManager.setLogin(null)
        // Both the login object and its JSON form are cleared, so no screen finds a session left
        // over from an earlier test.
        SessionManager.setLoginJson("")
        backend = Backend.start(0)
        // Requests from ApiRequester go to this URL. It has to be set before any screen sends a
        // request.
        ApiRequester.baseUrl = backend.url()
        // A fixed ANDROID_ID lets the device-info test compare the dialog and the clipboard
        // against a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        // The device is online (Robolectric's network has no internet capability of its own).
        val net = app.getSystemService(ConnectivityManager::class.java)
        // This is the same online setup the other screen tests use. Without it, login requests
        // would not be sent.
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    @After
    fun tearDown() = backend.stop()

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The intent is passed in, so extras such as EXTRA_LOGOUT_MESSAGE reach the activity.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Idles the main looper until the condition gives a value (OkHttp answers on its own thread). */
    private fun <T> await(condition: () -> T?): T {
        // 400 rounds with a 50 ms sleep give about 20 seconds before the test fails with "timed
        // out".
        repeat(400) {
            // Idling first runs whatever the network thread posted to the main looper, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null value ends the wait. Conditions therefore signal "not yet" with
            // null, through firstOrNull, takeIf or ifEmpty.
            condition()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun texts(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun visit(v: View) {
            // Visibility is not checked, so text in hidden views counts too. EditText is a
            // TextView, so typed input is included.
            if (v is TextView) found += v.text.toString()
            // A depth-first walk over every child, starting from the window's decor view.
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(activity.window.decorView)
        return found
    }

    /**
     * Reads the message view of the latest dialog. It throws if no dialog was shown or the dialog
     * has no android.R.id.message view.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The device may give its position, and has one. */
    private fun located() {
        // Only fine location is granted. Other permissions stay as the test left them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The position is stamped with the current time and comes from the network provider.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; accuracy = 10f; time = System.currentTimeMillis()
        })
    }

    private fun loginScreen(): LoginActivity {
        // The organization data has a name and a theme colour but no _id, which is enough for the
        // login screen to open as if an organization had been chosen.
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", JSONObject().put("name", "demo").put("theme_colour", "#1565C0").toString())
        located()
        // Location is granted and simulated before the screen opens, so the login checks find a
        // position.
        return open(Intent(app, LoginActivity::class.java)) as LoginActivity
    }

    private fun typeAndLogin(login: LoginActivity, password: String, email: String = "driver1@demo.test") {
        login.findViewById<EditText>(R.id.f_login_email).setText(email)
        login.findViewById<EditText>(R.id.f_login_password).setText(password)
        // The email defaults to driver1. The password and email together pick which login path the
        // backend takes.
        login.findViewById<View>(R.id.bt_login).performClick()
    }

    private fun enterCode(login: LoginActivity, code: String) {
        login.findViewById<EditText>(R.id.f_otp).setText(code)
        login.findViewById<View>(R.id.bt_login).performClick()
    }

    /**
     * Waits for any started activity and requires the first one to be the task list.
     */
    private fun homeOpened() = assertEquals(TaskListActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component!!.className)

    @Test
    fun startUpOpensHomeWhichSendsALoggedOutUserToLogin() {
        // Every permission the manifest requests is granted, so the splash goes straight on
        // without asking.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val splash = open(Intent(app, SplashScreenActivity::class.java))
        // The intent is read without await: the splash starts the home as soon as setup()
        // finishes.
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(TaskListActivity::class.java.name, home.component!!.className)
        assertTrue(splash.isFinishing)
        val list = open(home)
        // The home has no session, so it sends the user to organization login and finishes itself.
        assertEquals(LoginOrganizationActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
        // Firebase has no Play services to get a token from: a toast says so and no token is kept.
        assertEquals(app.getString(R.string.message_get_fcm_token_failure), await { ShadowToast.getTextOfLatestToast() })
        // The empty default means no token was stored.
        assertEquals("", PrefsStore.getString2("SHARED_FCM_TOKEN", ""))
    }

    @Test
    fun splashWaitsForGpsAndPermissions() {
        val location = app.getSystemService(LocationManager::class.java)
        // With location switched off, the splash shows the enable-GPS dialog and starts nothing.
        shadowOf(location).setLocationEnabled(false)
        val off = open(Intent(app, SplashScreenActivity::class.java))
        assertEquals(app.getString(R.string.label_message_dialog_enable_gps), dialogMessage())
        assertNull(shadowOf(off).nextStartedActivity)

        // GPS on, the user refuses the permissions Dexter asks for: the splash explains and stays.
        shadowOf(location).setLocationEnabled(true)
        // This is a second splash. The first one, opened with GPS off, is left as it was.
        val splash = open(Intent(app, SplashScreenActivity::class.java))
        // Without granted permissions, the splash starts an activity that requests them. That
        // activity is opened so the request can be answered.
        val ask = open(shadowOf(splash).nextStartedActivity)
        val asked = shadowOf(ask).lastRequestedPermission
        // Every requested permission is answered with PERMISSION_DENIED, in an array of the same
        // length as the request.
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Idling delivers the denial to the splash, which then shows its explanation dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.label_message_dialog_permission_camera_and_location), dialogMessage())
        assertFalse(splash.isFinishing)
    }

    /** Play services hands out a registration token. */
    @Implements(FirebaseMessaging::class)
    class TokenGiven {
        /**
         * This shadow returns a completed Task with a fixed token, so the token is stored without
         * Play services.
         */
        @Implementation
        fun getToken(): Task<String> = Tasks.forResult("fcm-1")
    }

    /**
     * instrumentedPackages lets Robolectric apply the TokenGiven shadow to the Firebase messaging
     * classes.
     */
    @Test
    @Config(shadows = [TokenGiven::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun aNewTokenIsKeptAndTheTaskChannelMade() {
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        open(Intent(app, SplashScreenActivity::class.java))
        val channels = app.getSystemService(NotificationManager::class.java)
        // ifEmpty turns the empty default into null, so await keeps polling until the token is
        // stored.
        assertEquals("fcm-1", await { PrefsStore.getString2("SHARED_FCM_TOKEN", "").ifEmpty { null } })
        // The channel ID is the app name and the task-assigned channel string joined by one space.
        // Its visible name must be "Task Assigned".
        assertEquals("Task Assigned", channels.getNotificationChannel("${app.getString(R.string.app_name)} ${app.getString(R.string.value_channel_id_task_assigned)}").name)
    }

    @Test
    fun organizationByNameOpensTheUserLogin() {
        val org = open(Intent(app, LoginOrganizationActivity::class.java))
        org.findViewById<EditText>(R.id.edtOrganizationLogin).setText("demo")
        org.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(LoginActivity::class.java.name, await { shadowOf(app).nextStartedActivity }.component!!.className)
        // The backend's "demo" organization is stored with its record, whose _id is org1.
        assertEquals("org1", JSONObject(PrefsStore.getString2("SHARED_ORGANIZATION_DATA", ""))["_id"])
    }

    @Test
    fun unknownOrganizationShowsTheError() {
        val org = open(Intent(app, LoginOrganizationActivity::class.java))
        org.findViewById<EditText>(R.id.edtOrganizationLogin).setText("nowhere")
        org.findViewById<View>(R.id.btnLogin).performClick()
        // The error counts once any TextView's text contains it, wherever it appears on the
        // screen.
        await { texts(org).firstOrNull { it.contains("Organization not found") } }
        // An unknown organization starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun mockedPositionIsRefused() {
        // The flag is set before the login screen opens, so the login path reads it already set.
        PrefsStore.putBoolean("SHARED_IS_MOCK_LOCATION", true)
        val login = loginScreen()
        typeAndLogin(login, "secret1")
        await { texts(login).firstOrNull { it == app.getString(R.string.info_cannot_using_mock_location) } }
        // A refused login leaves the screen in place and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emailAndPasswordLogInAndOpenHome() {
        val login = loginScreen()
        typeAndLogin(login, "secret1")
        homeOpened()
        // driver1's name, location ID and a non-empty token are kept from the login response.
        assertEquals("driver1", PrefsStore.getString2("SHARED_USER_NAME", ""))
        assertEquals("loc1", PrefsStore.getString2("SHARED_LOCATION_ID", ""))
        assertTrue(PrefsStore.getString2("SHARED_TOKEN_LOGIN", "").isNotEmpty())
    }

    /** After a login the home sets the location alarm at the organization's interval, and each firing reports a new position. */
    @Test
    @Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
    fun theHomeAfterALoginReportsTheLocationAtTheOrgsInterval() {
        // Logs in as driver1 and opens the home from the intent the login started.
        typeAndLogin(loginScreen(), "secret1")
        open(await { shadowOf(app).nextStartedActivity })
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Picks the one alarm whose PendingIntent targets LocationReceiver. single() fails if
        // there is none or more than one.
        fun alarm() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == LocationReceiver::class.java.name }
        // The lambda rereads what the backend recorded under "location" each time it is called.
        val reports = { backend.received("location") }
        fun fix(lat: Double) {
            // Idling first lets pending work register for updates before the fix arrives.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 106.8; accuracy = 10f; time = System.currentTimeMillis()
            })
            // Waits until the newest report carries exactly this latitude, so each fix is matched
            // to its own report.
            await { reports().lastOrNull()?.takeIf { it.getDouble("lat") == lat } }
        }
        // The alarm is due 60,000 ms after the stored last-update time. For example, a stored
        // 1,700,000,000,000 gives a trigger at 1,700,000,060,000.
        assertEquals(60_000L, alarm().triggerAtTime - PrefsStore.getLong2("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", 0))
        fix(-6.2) // the home's own fix
        // Firing the alarm runs LocationReceiver, which is expected to report the next fix.
        alarms.fireAlarm(alarm())
        fix(-6.201)
        alarms.fireAlarm(alarm())
        fix(-6.202)
        // Exactly three reports, in order: the home's own fix and one per alarm firing, with no
        // extras.
        assertEquals(listOf(-6.2, -6.201, -6.202), reports().map { it.getDouble("lat") })
        // Every report carries u1 as the worker.
        assertEquals(setOf("u1"), reports().map { it.getString("worker") }.toSet())
        // After the firings, the alarm is set again at the same 60-second interval.
        assertEquals(60_000L, alarm().triggerAtTime - PrefsStore.getLong2("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", 0))
    }

    @Test
    fun orgAndUserLoginOpenTheHomeInTheOrgDataTheme() {
        // The organization's data gives a theme colour of its own, apart from the layout's and the org record's.
        backend.stop()
        val seed = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        // The replace matches the seed's exact text, spacing included. If it misses, the colour
        // stays #1565C0 and the final await times out.
        seed.writeText(File("stubs/app/backend/seed.json").readText().replace("\"theme_colour\", \"data\": \"#1565C0\"", "\"theme_colour\", \"data\": \"#2E7D32\""))
        // The property is set only across Backend.start and cleared right after, so later tests
        // get the default seed.
        System.setProperty("backend.seed", seed.path)
        backend = Backend.start(0).also { System.clearProperty("backend.seed") }
        // The new backend listens on its own URL, so ApiRequester has to be pointed at it again.
        ApiRequester.baseUrl = backend.url()
        located()
        val org = open(Intent(app, LoginOrganizationActivity::class.java))
        org.findViewById<EditText>(R.id.edtOrganizationLogin).setText("demo")
        org.findViewById<View>(R.id.btnLogin).performClick()
        val login = open(await { shadowOf(app).nextStartedActivity }) as LoginActivity
        typeAndLogin(login, "secret1")
        val home = open(await { shadowOf(app).nextStartedActivity }) as TaskListActivity
        // The post-login sync themes the home (on the login screen it found no toolbar and crashed).
        await { (home.findViewById<View>(R.id.baseToolbar).background as ColorDrawable).color.takeIf { it == Color.parseColor("#2E7D32") } }
    }

    @Test
    fun emailedCodeCompletesTheLogin() {
        val login = loginScreen()
        // driver2 with secret2 takes the emailed-code path.
        typeAndLogin(login, "secret2", "driver2@demo.test")
        await { texts(login).firstOrNull { it == "Verification code sent to driver2@demo.test" } }
        // The code step becomes visible in the same login screen.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.part_otp).visibility)
        // The code comes from the last mail the backend recorded.
        enterCode(login, backend.received("mail").last().getString("code"))
        homeOpened()
        assertEquals("driver2", PrefsStore.getString2("SHARED_USER_NAME", ""))
    }

    @Test
    fun authenticatorCodeIsCheckedAgainstTheChallenge() {
        val login = loginScreen()
        // driver3 with secret3 takes the authenticator-code path.
        typeAndLogin(login, "secret3", "driver3@demo.test")
        await { texts(login).firstOrNull { it == "Enter the 6-digit code from your authenticator app" } }
        // Login waits for six digits; a wrong code is refused by the server, and the step stays.
        login.findViewById<EditText>(R.id.f_otp).setText("12345")
        // Five digits keep the login button disabled.
        assertFalse(login.findViewById<View>(R.id.bt_login).isEnabled)
        // A wrong code: the current code plus one, mod 1,000,000, padded to six digits. For
        // example, 999999 becomes 000000, so it never equals the current code.
        enterCode(login, "%06d".format((LoggedIn.totp("JBSWY3DPEHPK3PXP").toInt() + 1) % 1000000))
        await { texts(login).firstOrNull { it.contains("Invalid verification code") } }
        // The correct code is computed right when it is sent, since it changes with each time
        // step.
        enterCode(login, LoggedIn.totp("JBSWY3DPEHPK3PXP"))
        homeOpened()
        assertEquals("driver3", PrefsStore.getString2("SHARED_USER_NAME", ""))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val login = loginScreen()
        typeAndLogin(login, "wrong")
        await { texts(login).firstOrNull { it.contains("Login failed, please check your email or password.") } }
        // A failed login stores no token.
        assertEquals("", PrefsStore.getString2("SHARED_TOKEN_LOGIN", ""))
    }

    @Test
    fun deviceInfoCopiesTheAndroidIdAndForcesIt() {
        val login = loginScreen()
        login.findViewById<View>(R.id.iv_info).performClick()
        // The info click opens the device-info dialog, which is the latest dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("5f1e2d3c4b5a6978", dialog.findViewById<TextView>(R.id.tvAndroidId).text.toString())
        dialog.findViewById<View>(R.id.btnCopyAndroidId).performClick()
        // The copy button puts the same ID on the clipboard as the first item.
        assertEquals("5f1e2d3c4b5a6978", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Clicking the switch turns it on. The setting is stored in PrefsStore and on the activity
        // field.
        dialog.findViewById<Switch>(R.id.switchForceAndroidId).performClick()
        assertTrue(PrefsStore.getBoolean2("SHARED_FORCE_ANDROID_ID", false))
        assertTrue(login.forceAndroidId)
    }

    @Test
    fun changeOrganizationClearsItAndGoesBack() {
        val login = loginScreen()
        // Changing organization clears the stored organization data and starts the organization
        // screen.
        login.findViewById<View>(R.id.tv_change_organization).performClick()
        assertEquals(LoginOrganizationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("", PrefsStore.getString2("SHARED_ORGANIZATION_DATA", ""))
    }

    @Test
    fun forcedLogoutShowsTheNotice() {
        // The organization data here has a name only, which is enough to open the login screen.
        PrefsStore.putString("SHARED_ORGANIZATION_DATA", JSONObject().put("name", "demo").toString())
        open(Intent(app, LoginActivity::class.java).putExtra("EXTRA_LOGOUT_MESSAGE", "UNAUTHENTICATED"))
        // The UNAUTHENTICATED extra makes the login screen show the forced-logout notice in an
        // alert dialog.
        assertEquals(app.getString(R.string.info_force_logout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
