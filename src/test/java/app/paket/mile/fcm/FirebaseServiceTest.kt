/*
 * Checks that FirebaseService mirrors Firestore task documents and Realtime Database chat messages
 * into local storage and notifications. Each test logs in through a backend that it stops right
 * afterwards, then writes to Firestore or the database. The main looper is idled so listener
 * callbacks run before the assertions. The first test builds the service directly. The second lets
 * TaskListActivity start it and builds the service from that start intent.
 */
package app.paket.mile.fcm

import android.app.NotificationManager
import android.os.Looper
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.tools.ControllerDb
import app.sync.DateUtils
import app.sync.PrefsStore
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** FirebaseService follows the user's tasks in Firestore and the chat in the Realtime Database. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class FirebaseServiceTest {

    @Test
    fun taskAddedForTheUserIsSavedAndNotified() {
        // The backend is only needed for login. It is stopped in finally even if login throws,
        // because the rest of the test talks to Firebase only.
        val backend = Backend.start(0)
        try { LoggedIn.start(backend) } finally { backend.stop() }
        Robolectric.buildService(FirebaseService::class.java).create()

        // The start and end times span today, so the task falls within the current day.
        val today = DateUtils.formatWithPattern("yyyy-MM-dd")
        // The task is assigned to driver1 in org1, the same user and org whose chat path the
        // second test uses.
        FirebaseFirestore.getInstance().collection("task").document("t9").set(mapOf("taskId" to "t9", "flow" to "Pickup",
            "taskAssignedTo" to "driver1", "isDeleted" to false, "organization_id" to "org1", "taskOrder" to 3,
            "taskStartTime" to "$today 00:00:00", "taskEndTime" to "$today 23:59:59"))
        // Listener callbacks are posted to the main looper, and idling it runs them before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ControllerDb.containsTask("t9"))
        assertEquals("Pickup", ControllerDb.readTask("t9")["flow"])
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification's title is NEW TASK and its text is the task's flow.
        assertTrue(shadowOf(notifications).allNotifications.any { shadowOf(it).contentTitle == "NEW TASK" && shadowOf(it).contentText == "Pickup" })
    }

    @Test
    fun homeStartsTheListenersAndChangedOrRemovedTasksAndAnOfficeChatMessageReachTheUser() {
        val today = DateUtils.formatWithPattern("yyyy-MM-dd")
        val doc = mapOf("taskId" to "t8", "flow" to "Pickup", "taskAssignedTo" to "driver1", "isDeleted" to false,
            "organization_id" to "org1", "taskOrder" to 3, "taskStatus" to "ongoing",
            "taskStartTime" to "$today 00:00:00", "taskEndTime" to "$today 23:59:59")
        val task = FirebaseFirestore.getInstance().collection("task").document("t8")
        // The document exists before login and before the service starts.
        task.set(doc)
        val backend = Backend.start(0)
        try {
            LoggedIn.start(backend)
            Robolectric.buildActivity(TaskListActivity::class.java).setup()
        } finally {
            backend.stop()
        }
        val app = RuntimeEnvironment.getApplication()
        // Finds the intent the home screen used to start FirebaseService. first throws if no such
        // start was queued.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == FirebaseService::class.java.name }
        Robolectric.buildService(FirebaseService::class.java, started).create()
        // A document that was already present when the service started is not saved locally. Only
        // the changes below reach the store.
        assertFalse(ControllerDb.containsTask("t8"))

        task.set(doc + ("flow" to "Return"))
        // The changed flow shows up in the local copy right after set, without idling the looper.
        assertEquals("Return", ControllerDb.readTask("t8")["flow"])
        // Clearing the dot flag first proves that the removal below is what sets it.
        PrefsStore.putBoolean("SHARED_NEW_DATA_TASK_DOT_NOTIF", false)
        // Setting isDeleted to true counts as the task going away, and that raises the new-data
        // dot flag.
        task.set(doc + ("isDeleted" to true))
        assertTrue(PrefsStore.getBoolean2("SHARED_NEW_DATA_TASK_DOT_NOTIF", false))

        val messages = FirebaseDatabase.getInstance().reference.child("chat/org1/driver1/messages")
        // The user's own message must not notify anyone, while the office message must.
        messages.push().setValue(mapOf("value" to "Mine", "fromUsername" to "driver1", "fromName" to "Demo Driver", "status" to 0))
        messages.push().setValue(mapOf("value" to "Call the customer", "fromUsername" to "office", "fromName" to "Back Office", "status" to 0))
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Only notifications whose title begins "New Message" are kept. The title carries the
        // sender's fromName and the text carries the message.
        val chats = shadowOf(notifications).allNotifications.filter { shadowOf(it).contentTitle?.startsWith("New Message") == true }
            .map { "${shadowOf(it).contentTitle}: ${shadowOf(it).contentText}" }
        assertTrue(chats.contains("New Message from Back Office: Call the customer"))
        assertFalse(chats.any { it.endsWith(": Mine") })
    }
}
