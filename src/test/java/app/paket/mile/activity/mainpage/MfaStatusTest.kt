/*
 * Checks that an organization with check_mfa_status on keeps a user without MFA out of their
 * tasks. The home is opened online with a session, and its MFA fetch is expected to clear
 * SHARED_MFA_ENABLED. Once the ongoing list has rows, the organization check is written again.
 * Opening task t2 must then show the MFA-off message dialog and start no activity. The Backend is
 * made when JUnit creates the test instance, and stop() clears the organization items and stops
 * it.
 */
package app.paket.mile.activity.mainpage

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.listtask.view.fragmentmain.ListTaskView
import app.paket.mile.tools.ControllerDb
import app.sync.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** An organization that checks MFA keeps a user without it out of the tasks. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MfaStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started in the field initializer, so it runs before the test method.
     */
    private val backend = Backend.start(0)

    @After
    fun stop() {
        // The check_mfa_status item written by the test is removed from ControllerDb.
        ControllerDb.clearItemOrganization()
        backend.stop()
    }

    @Test
    fun homeFetchesTheMfaStatusAndBlocksTasksWhileItIsOff() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        LoggedIn.start(backend)
        // The organization check is turned on, the local MFA flag is set to true, and the task
        // fetch is requested before the home opens.
        ControllerDb.writeItemOrganization("check_mfa_status", true)
        PrefsStore.putBoolean("SHARED_MFA_ENABLED", true)
        PrefsStore.putBoolean("SHARED_FETCH_TASK_DATA", true)

        val home = Robolectric.buildActivity(TaskListActivity::class.java).setup().get()
        // The default of true means a missing key does not end the wait. Only a stored false does.
        LoggedIn.await { !PrefsStore.getBoolean2("SHARED_MFA_ENABLED", true) }
        assertFalse(PrefsStore.getBoolean2("SHARED_MFA_ENABLED", true))

        val ongoing = (home.supportFragmentManager.findFragmentById(R.id.fragmentMain) as ListTaskView).ongoingFragment!!
        val list = ongoing.requireView().findViewById<RecyclerView>(ViewIds.rvListMain)
        // The list has rows, so the home's task fetch has finished.
        LoggedIn.await { (list.adapter?.itemCount ?: 0) > 0 }
        // t2 is read from the app's own store. The cast only relabels the map type.
        val task = ControllerDb.readOngoingTasks().first { it["taskId"] == "t2" } as MutableMap<String, Any?>
        // The home's org-data refresh has replaced the org items by the seed's, which leave the check off.
        ControllerDb.writeItemOrganization("check_mfa_status", true)
        // Clears earlier starts so the final assertion sees only what goToTask starts.
        shadowOf(app).clearNextStartedActivities()
        ongoing.goToTask(ongoing.requireContext(), task, false)
        // Collects the messages of every shown dialog, not just the latest one, since other
        // dialogs may open after the MFA notice.
        val shown = { ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() } }
        LoggedIn.await { "MFA tidak aktif. Silakan aktifkan MFA dahulu untuk melanjutkan." in shown() }
        // The list of shown messages is the failure message, so a failure lists what did appear.
        assertTrue(shown().toString(), "MFA tidak aktif. Silakan aktifkan MFA dahulu untuk melanjutkan." in shown())
        // No activity is started for the task while MFA is off.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
