package app.paket.mile.fcm

import android.app.NotificationManager
import android.os.Looper
import app.backend.Backend
import app.paket.mile.LoggedIn
import app.paket.mile.tools.ControllerDb
import app.sync.DateUtils
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FirebaseService follows the user's tasks in Firestore: a new one is saved locally and notified. */
@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {

    @Test
    fun taskAddedForTheUserIsSavedAndNotified() {
        val backend = Backend.start(0)
        try { LoggedIn.start(backend) } finally { backend.stop() }
        Robolectric.buildService(FirebaseService::class.java).create()

        val today = DateUtils.formatWithPattern("yyyy-MM-dd")
        FirebaseFirestore.getInstance().collection("task").document("t9").set(mapOf("taskId" to "t9", "flow" to "Pickup",
            "taskAssignedTo" to "driver1", "isDeleted" to false, "organization_id" to "org1", "taskOrder" to 3,
            "taskStartTime" to "$today 00:00:00", "taskEndTime" to "$today 23:59:59"))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ControllerDb.containsTask("t9"))
        assertEquals("Pickup", ControllerDb.readTask("t9")["flow"])
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.any { shadowOf(it).contentTitle == "NEW TASK" && shadowOf(it).contentText == "Pickup" })
    }
}
