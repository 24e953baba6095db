/*
 * Feeds FCM data messages straight into MyFirebaseMessagingService.onMessageReceived and checks
 * what they cause: new-task notifications, red-dot broadcasts, and locally stored tasks and items.
 * push builds each message from a notification_type plus one JSON-encoded map, then idles the main
 * looper. A local receiver counts the red-dot broadcasts, and driver1 is set as the user before
 * every test. Tests that need the server log in against a backend and stop it in finally.
 */
package app.paket.mile.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.R
import app.paket.mile.ViewIds
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.tools.ControllerDb
import app.sync.DateUtils
import app.sync.PrefsStore
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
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

/** FCM pushes as Android hands them to MyFirebaseMessagingService: the data payload of a RemoteMessage. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts INTENT_RECEIVED_RED_DOT broadcasts. Each test gets a fresh instance, so the count
     * starts at 0.
     */
    private var dots = 0
    /**
     * Uses today's date so the default task window covers the time the test runs.
     */
    private val today = DateUtils.formatWithPattern("yyyy-MM-dd")

    @Before
    fun user() {
        // The tests show that pushes for another user, such as driver2, notify no one.
        PrefsStore.putString("SHARED_USER_NAME", "driver1")
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { dots++ }
        }, IntentFilter("INTENT_RECEIVED_RED_DOT"))
    }

    private fun push(type: String, key: String = "task", body: Map<String, Any?>? = null) {
        val data = mutableMapOf("notification_type" to type)
        // The body goes in as a JSON string under key, which is "task" by default and "item" for
        // item pushes. A null body sends the type alone.
        body?.let { data[key] = JSONObject(it).toString() }
        // A new service is built and created for every push, so no state carries over from one
        // message to the next.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
        // Idling runs the work the handler posted to the main thread before push returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The extra pairs are added after the defaults, so any that repeat a key replace it. For
     * example, "taskStatus" to "done" overrides "ongoing".
     */
    private fun task(id: String, to: String = "driver1", vararg more: Pair<String, Any?>) = mapOf("taskId" to id,
        "flow" to "Pickup $id", "taskAssignedTo" to to, "taskStatus" to "ongoing",
        "taskStartTime" to "$today 00:00:00", "taskEndTime" to "$today 23:59:59") + more

    /**
     * Keeps only notifications titled with the new_task string and returns their texts, which are
     * the task flows.
     */
    private fun newTaskTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { shadowOf(it).contentTitle == app.getString(R.string.new_task) }.map { shadowOf(it).contentText.toString() }

    @Test
    fun taskCreatedForTheUserIsNotifiedAndShowsTheRedDotOnTheHome() {
        val backend = Backend.start(0)
        try {
            LoggedIn.start(backend)
            // The flag starts false, so the dot is hidden at first, which proves the push is what
            // shows it.
            PrefsStore.putBoolean("SHARED_NEW_DATA_TASK_DOT_NOTIF", false)
            val dot = Robolectric.buildActivity(TaskListActivity::class.java).setup().get().findViewById<View>(ViewIds.newDataDot)
            assertEquals(View.GONE, dot.visibility)

            // One push both posts the notification and makes the dot visible on the open home
            // screen.
            push("task-create", body = task("t7"))
            assertEquals(listOf("Pickup t7"), newTaskTexts())
            assertEquals(View.VISIBLE, dot.visibility)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun eachTaskPushTypeNotifiesOrMarksOnlyWhatConcernsTheUser() {
        // None of these three pushes notifies or raises a dot: a task for driver2, a task marked
        // as created from Mile Mobile, and a chat-message push carrying a task.
        push("task-create", body = task("a", to = "driver2"))
        push("task-create", body = task("b", "driver1", "taskCreatedFrom" to "Mile Mobile"))
        push("chat-message", body = task("c"))
        assertEquals(emptyList<String>(), newTaskTexts())
        assertEquals(0, dots)

        // Only the assign push notifies. Assign, unassign for driver2 and delete each send one
        // dot, which makes 3.
        push("task-update-assign", body = task("d"))
        assertEquals(listOf("Pickup d"), newTaskTexts())
        push("task-update-unassign", body = task("e", to = "driver2"))
        push("task-delete", body = task("f"))
        assertEquals(3, dots)

        // With the user name empty, a delete push sends no dot and the count stays at 3.
        PrefsStore.putString("SHARED_USER_NAME", "")
        push("task-delete", body = task("g"))
        assertEquals(3, dots)
    }

    @Test
    fun taskUpdateStoresANewTaskInsideItsWindowRecordsADoneOneAndReplacesAnOlderLocalCopyNotOneThisDeviceSynced() {
        // A task inside today's window is stored and raises one dot.
        push("task-update", body = task("fu1"))
        assertEquals("Pickup fu1", ControllerDb.readTask("fu1")["flow"])
        assertEquals(1, dots)

        // A task whose window lies entirely in the past is not stored.
        push("task-update", body = task("fu2", "driver1", "taskStartTime" to "2000-01-01 00:00:00", "taskEndTime" to "2000-01-01 23:59:59"))
        assertFalse(ControllerDb.containsTask("fu2"))

        // A done task is recorded even though its end has passed, and its sync map gets source
        // "fcm notification".
        push("task-update", body = task("fu1", "driver1", "taskStatus" to "done", "taskEndTime" to "2000-01-01 23:59:59"))
        assertEquals("fcm notification", (ControllerDb.readTask("fu1")["sync"] as Map<*, *>)["source"])

        PrefsStore.putString("SHARED_ORG_NAME", "Demo")
        // The local copy carries a dataSyncId together with the org name set above. The server's
        // flow does not replace it.
        ControllerDb.writeTaskToPapers(task("fu3", "driver1", "dataSyncId" to "demo").toMutableMap(), "fu3")
        push("task-update", body = task("fu3", "driver1", "flow" to "Server"))
        assertEquals("Pickup fu3", ControllerDb.readTask("fu3")["flow"])

        ControllerDb.writeTaskToPapers(task("fu4", "driver1", "note" to "local", "updated_at" to "$today 08:00:00").toMutableMap(), "fu4")
        // The push's updated_at (09:00) is newer than the local one (08:00), so it replaces the
        // whole task. The local-only note disappears with it.
        push("task-update", body = task("fu4", "driver1", "flow" to "Server", "updated_at" to "$today 09:00:00"))
        assertEquals("Server", ControllerDb.readTask("fu4")["flow"])
        assertNull(ControllerDb.readTask("fu4")["note"])
    }

    @Test
    fun itemPushFetchesTheUsersActiveItemAndAnUnassignClearsIt() {
        val backend = Backend.start(0)
        try {
            LoggedIn.start(backend)
            val item = mapOf("itemRefId" to "ITEM-1", "itemStatus" to "available", "itemBelongsTo" to "driver1",
                "itemStartTime" to "$today 00:00:00", "itemEndTime" to "$today 23:59:59")
            // Item pushes carry their map under "item" rather than "task".
            push("item-update", "item", item)
            // The active item is fetched from the backend in the background, so the test waits for
            // it to arrive.
            LoggedIn.await { ControllerDb.readGlobalItem("itemRefId") == "ITEM-1" }
            assertEquals("ITEM-1", ControllerDb.readGlobalItem("itemRefId"))

            push("item-update-unassign", "item", item)
            // The unassign clears the global item as soon as the push is handled.
            assertNull(ControllerDb.readGlobalItem("itemRefId"))
        } finally {
            backend.stop()
        }
    }
}
