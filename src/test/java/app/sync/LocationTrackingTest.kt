/*
 * Checks LocationTracker against a Robolectric LocationManager. Fixes are injected with
 * simulateLocation, each accepted fix reaches the Backend as a "location" request, and
 * ControllerDb's location history keeps the distance, travel time and speed measured from the
 * previous entry. logIn makes the device online, grants both location permissions, starts a
 * Backend and LoggedIn, and empties the stored history; stop shuts the Backend down after each
 * test. Reports are sent off the test thread, so every check first polls with LoggedIn.await.
 */
package app.sync

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.backend.Backend
import app.paket.mile.FusedLocationOnLocationManager
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.service.GeneralForegroundService
import app.paket.mile.service.HttpRequestService
import app.paket.mile.tools.ControllerDb
import app.paket.mile.tools.LocationReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Location tracking from the boot alarm, its reports to the backend stand-in, and what it keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class, FusedLocationOnLocationManager::class],
    instrumentedPackages = ["com.google.firebase.crashlytics", "com.google.android.gms.location"])
class LocationTrackingTest {
    /**
     * Started fresh in logIn for each test.
     */
    private lateinit var backend: Backend
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access uses the current test's application and its location service.
     */
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun logIn() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        backend = Backend.start(0)
        LoggedIn.start(backend)
        // The history is emptied so the first fix is not measured against an entry left by an
        // earlier test.
        ControllerDb.writeLocationHistory(mutableListOf(), false)
    }

    @After
    fun stop() = backend.stop()

    /**
     * Bodies received on the "location" endpoint, in arrival order.
     */
    private fun reports() = backend.received("location")

    /**
     * Builds a GPS-provider fix, with isMock marking it as coming from a mock provider.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float, time: Long, mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = lat; it.longitude = lon; it.accuracy = accuracy; it.time = time; it.isMock = mock
    }

    /**
     * The first idle registers the update request before the fix is injected, and the second lets
     * the location callback run.
     */
    private fun take(fix: Location) {
        LocationTracker.startLocationUpdates(app)
        shadowOf(Looper.getMainLooper()).idle()
        gps.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun trackingStartsAtBootReportsEachFixAndKeepsDistanceAndSpeed() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(GeneralForegroundService::class.java.name, started.component!!.className)
        // Robolectric does not run started services itself, so buildService runs onCreate and
        // onStartCommand, which post the foreground notification.
        val service = Robolectric.buildService(GeneralForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(app.getString(R.string.title_foreground_notif), shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TITLE))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == LocationReceiver::class.java.name }
        // The next LocationReceiver alarm is set five minutes (300,000 ms) after the stored
        // timestamp of the last history update.
        assertEquals(5 * 60 * 1000L, alarm.triggerAtTime - PrefsStore.getLong2("SHARED_LAST_TIMESTAMP_UPDATE_LOCATION_HISTORY", 0))
        val t0 = System.currentTimeMillis()
        // No startLocationUpdates call is needed here because the boot path has already started
        // tracking.
        gps.simulateLocation(fix(-6.2, 106.8, 10f, t0))
        LoggedIn.await { reports().size == 1 }
        assertEquals(listOf(-6.2, 106.8), reports()[0].let { listOf(it.getDouble("lat"), it.getDouble("lon")) })

        // The alarm fires: the receiver sets the next one and takes a new fix, 100 m further in a minute, from a mock provider.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // 0.0009° of latitude is about 100 m, at roughly 111 km per degree.
        gps.simulateLocation(fix(-6.2009, 106.8, 10f, t0 + 60_000, mock = true))
        LoggedIn.await { reports().size == 2 }
        assertEquals(-6.2009, reports()[1].getDouble("lat"), 1e-9)
        val last = ControllerDb.readLocationHistory().last()
        assertEquals(100.0, last["distancePerMeter"].toString().toDouble(), 1.0)
        assertEquals(60_000L, last["travelTime"].toString().toLong())
        // 100 m in 60 s is 0.1 km in 1/60 h, which is 6 km/h.
        assertEquals(6.0, last["kmPerHour"].toString().toDouble(), 0.1)
        // The mock flag from the last fix is kept in preferences.
        assertTrue(PrefsStore.getBoolean2("SHARED_IS_MOCK_LOCATION", false))
    }

    /** Fixes at 0.0 are dropped, those over 80 m give way to the last known one, and below 3 km/h counts as idle. */
    @Test
    fun fixesAreFilteredAndMeasuredFromThePreviousOne() {
        val t0 = System.currentTimeMillis()
        // A latitude of exactly 0.0 is dropped: nothing is reported and nothing is kept.
        take(fix(0.0, 106.8, 5f, t0))
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-6.2, 106.8, 30f, t0))
        // An accuracy of 200 m is over the 80 m limit, so the last known network fix at -6.2 is
        // used in its place and becomes the first report.
        take(fix(-6.3, 106.9, 200f, t0))
        LoggedIn.await { reports().size == 1 }
        // 0.00036° is about 40 m in a minute, about 2.4 km/h, which is below 3 km/h and so counts
        // as idle.
        take(fix(-6.20036, 106.8, 10f, t0 + 60_000))
        LoggedIn.await { reports().size == 2 }
        // Another 0.0009°, about 100 m in a minute, gives 6 km/h, which is not idle.
        take(fix(-6.20126, 106.8, 10f, t0 + 120_000))
        LoggedIn.await { reports().size == 3 }

        assertEquals(listOf(-6.2, -6.20036, -6.20126), reports().map { it.getDouble("lat") })
        // Exactly three entries are expected, because the dropped fix left none.
        val (first, slow, moving) = ControllerDb.readLocationHistory()
        // The first entry has no previous fix, so no distance is stored.
        assertEquals(null, first["distancePerMeter"])
        assertEquals(40.0, slow["distancePerMeter"].toString().toDouble(), 1.0)
        assertEquals(true, slow["idle"])
        assertEquals(100.0, moving["distancePerMeter"].toString().toDouble(), 1.0)
        // A moving entry has no "idle" key at all, not a false one.
        assertEquals(null, moving["idle"])
    }

    /** A fix within the flow's nearDistanceUpdate of a task queues one update, which the task service sends. */
    @Test
    fun aFixNearATaskQueuesItsNearDistanceUpdate() {
        // The Delivery flow counts a fix as near once it is within 100 m of the task.
        LocationTracker.updateNearDistance(arrayListOf(mapOf("flow" to "Delivery", "nearDistanceUpdate" to 100)))
        ControllerDb.writeTaskToPapers(mutableMapOf("flow" to "Delivery", "taskStatus" to "ongoing", "taskLocationExpected" to "-6.22,106.82"), "t2", false)
        // -6.225 is 0.005° from the expected -6.22, about 555 m, so nothing is queued.
        take(fix(-6.225, 106.82, 10f, System.currentTimeMillis()))
        assertTrue(ControllerDb.readTaskQueue().isEmpty())
        // -6.2205 is about 55 m away, inside 100 m, so exactly one entry for t2 is queued.
        take(fix(-6.2205, 106.82, 10f, System.currentTimeMillis()))
        assertEquals("t2", (ControllerDb.readTaskQueue().single()["data"] as Map<*, *>)["taskId"])

        var started: Intent? = null
        // Started services are scanned until HttpRequestService appears. "started ?:" keeps a
        // found intent, since the scan consumes the entries it reads.
        LoggedIn.await { started = started ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == HttpRequestService::class.java.name }; started != null }
        Robolectric.buildService(HttpRequestService::class.java, started).create().startCommand(0, 1)
        @Suppress("UNCHECKED_CAST")
        val tasks = Backend::class.java.getDeclaredField("tasks").apply { isAccessible = true }.get(backend) as Map<String, JSONObject>
        LoggedIn.await { ControllerDb.readTaskQueue().isEmpty() }
        // The location is sent as "lat, lon", with a comma and a space.
        assertEquals("-6.2205, 106.82", tasks["t2"]!!.getJSONObject("nearDistanceUpdated").getString("location"))
        LocationTracker.updateNearDistance(arrayListOf()) // Paper books outlive the test
    }
}
