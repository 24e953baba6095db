/*
 * Checks the panic-button home-screen widget and the SOS screen it opens. One test clicks the
 * widget's button and reads which activity was started. The other two prepare the phone with
 * readyForSos, start PanicButtonActivity and poll until the Backend has received a "panic"
 * request. They then check that request's body and that the activity went on to start a
 * HOME-category intent. Each Backend is stopped in a finally block, so a failed assertion does not
 * leave it running for later tests.
 */
package app.paket.mile.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.backend.Backend
import app.paket.mile.FusedLocationOnLocationManager
import app.paket.mile.LoggedIn
import app.paket.mile.PlayServicesPresent
import app.paket.mile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home-screen panic button opens the SOS screen, which sends the SOS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class, FusedLocationOnLocationManager::class], instrumentedPackages = ["com.google.android.gms.location"])
class PanicButtonWidgetTest {

    @Test
    fun tappingTheWidgetOpensPanicButtonActivity() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget inflates the given layout for the widget provider and returns an id, and
        // getViewFor returns that inflated view.
        val id = widgets.createWidget(PanicButtonWidget::class.java, R.layout.panic_button_widget)

        widgets.getViewFor(id).findViewById<android.view.View>(R.id.btnPanicButton).performClick()

        // The click fires the widget's launch intent, which the shadow application records as the
        // next started activity.
        assertEquals(PanicButtonActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Online, logged in with the org's data, location allowed: as the SOS screen finds the phone. */
    private fun readyForSos(backend: Backend) {
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(ConnectivityManager::class.java)
        // Only the INTERNET capability is added to the active network.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        LoggedIn.start(backend)
        // The org data loaded here supplies the values asserted later: the user name, the location
        // id and the team text.
        LoggedIn.withOrgData()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The last position, with the org's panic settings, is posted to the org's panic URL; then HOME. */
    @Test
    fun sosWithTheLastPositionReachesTheOrgPanicEndpoint() {
        val app = RuntimeEnvironment.getApplication()
        val backend = Backend.start(0)
        try {
            readyForSos(backend)
            // A last known NETWORK position stamped with the current time, so it reads as fresh.
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -6.2; longitude = 106.8; accuracy = 10f; time = System.currentTimeMillis() })

            // setup runs the activity through create, start and resume, and that is where the SOS
            // gets sent.
            val sos = Robolectric.buildActivity(PanicButtonActivity::class.java).setup().get()
            // The request arrives off the test thread, hence the polling.
            LoggedIn.await { backend.received("panic").isNotEmpty() }

            val sent = backend.received("panic").single()
            // "Not Solved" is the status sent with a new SOS. The other two values come from the
            // org data loaded by LoggedIn.
            assertEquals(listOf("driver1", "loc1", "Not Solved"), listOf(sent.getString("username"), sent.getString("location_id"), sent.getString("status")))
            assertEquals(-6.2, sent.getJSONObject("coordinate").getDouble("lat"), 1e-9)
            // The exact text includes the trailing newline, so any change to how the panic
            // settings are joined breaks this check.
            assertEquals("team : Jakarta+North\n", sent.getString("extra_message"))
            // After sending, the activity starts a HOME-category intent, which returns the user to
            // the launcher.
            assertEquals(Intent.CATEGORY_HOME, shadowOf(sos).nextStartedActivity.categories.single())
        } finally {
            backend.stop()
        }
    }

    /** Without a last known position the widget's SOS is still posted to the org's panic URL; then HOME. */
    @Test
    fun sosWithoutALastPositionStillReachesTheOrgPanicEndpoint() {
        val app = RuntimeEnvironment.getApplication()
        val backend = Backend.start(0)
        try {
            readyForSos(backend)
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            // The widget is clicked only to get its launch intent, which is then handed to
            // buildActivity so the activity starts exactly as it would from the home screen.
            widgets.getViewFor(widgets.createWidget(PanicButtonWidget::class.java, R.layout.panic_button_widget))
                .findViewById<android.view.View>(R.id.btnPanicButton).performClick()

            val sos = Robolectric.buildActivity(PanicButtonActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            LoggedIn.await { backend.received("panic").isNotEmpty() }

            // No coordinate is checked here because no last known location was set.
            assertEquals("driver1", backend.received("panic").single().getString("username"))
            assertEquals(Intent.CATEGORY_HOME, shadowOf(sos).nextStartedActivity.categories.single())
        } finally {
            backend.stop()
        }
    }
}
