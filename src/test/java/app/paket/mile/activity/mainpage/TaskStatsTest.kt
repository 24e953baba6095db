/*
 * A Robolectric test checks that the home, opened as after a login, posts a location report with
 * the worker, the phone model, the task counts and the last stored position, and posts again when
 * the counts change. The backend starts when the class is constructed and is stopped after the
 * test. The network is marked online and a last latitude and longitude are stored before the
 * activity is built.
 */
package app.paket.mile.activity.mainpage

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.sync.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home reports device and task stats to workers/{uid}/location on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskStatsTest {
    private val backend = Backend.start(0)

    @After
    fun stop() = backend.stop()

    @Test
    fun homeAfterLoginReportsDeviceAndTaskCountsAndSendsChangedCounts() {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        LoggedIn.start(backend)
        // The position that earlier fixes left; without one no report is sent.
        PrefsStore.putDouble("SHARED_LAST_LAT_DATA", -6.2)
        PrefsStore.putDouble("SHARED_LAST_LON_DATA", 106.8)

        val home = Robolectric.buildActivity(TaskListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TaskListActivity::class.java).putExtra("EXTRA_FROM_LOGIN", true)).setup().get()
        // The first report comes from opening the activity, before updateTaskCounts is called.
        LoggedIn.await { backend.received("location").isNotEmpty() }
        // Counts of 0 and 0 match the first report. Only the change to 2 and 1 gives a second
        // report, and the size check of 2 shows that the unchanged call sent nothing.
        home.updateTaskCounts(0, 0)
        home.updateTaskCounts(2, 1)
        LoggedIn.await { backend.received("location").size > 1 }
        val reports = backend.received("location")

        // Destructuring takes the first two reports: the opening one and the one after the change.
        val (stats, counts) = reports
        assertEquals("u1", stats.getString("worker"))
        assertEquals(Build.MODEL, stats.getJSONObject("phone_detail").getString("model"))
        assertEquals(listOf(0, 0, -6.2), listOf(stats.getInt("task0"), stats.getInt("task1"), stats.getDouble("lat")))
        assertEquals(listOf(2, 1), listOf(counts.getInt("task0"), counts.getInt("task1")))
        assertEquals(2, reports.size)
    }
}
