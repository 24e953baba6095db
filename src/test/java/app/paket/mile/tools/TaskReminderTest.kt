/*
 * Checks that a boot broadcast reschedules the reminder times stored on a task and that firing one
 * posts a notification. The task is written through ControllerDb, the boot intent is delivered by
 * idling Robolectric's main looper, the scheduled alarms are narrowed to those aimed at
 * TaskNotifAlarmReceiver, and the first one is fired. Its notification is then read back from the
 * shadow NotificationManager by title and text.
 */
package app.paket.mile.tools

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.paket.mile.activity.mainpage.CrashlyticsOff
import app.sync.DateUtils
import app.sync.PrefsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Task reminders set again after a reboot and shown when their alarm fires. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashlyticsOff::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class TaskReminderTest {

    @Test
    fun remindersAreSetAgainAfterARebootAndShownAtTheirTime() {
        val app = RuntimeEnvironment.getApplication()
        PrefsStore.putString("SHARED_USER_NAME", "driver1")
        // Reminder times are written in DateUtils.PATTERN_ZONE. "soon" is one hour (3,600,000 ms)
        // ahead of now and "past" is one hour behind.
        val format = SimpleDateFormat(DateUtils.PATTERN_ZONE, Locale.getDefault())
        val soon = format.format(Date(System.currentTimeMillis() + 3_600_000))
        val past = format.format(Date(System.currentTimeMillis() - 3_600_000))
        // The start and end times span the present, so the task counts as current. The past
        // reminder carries no message.
        ControllerDb.writeTaskToPapers(mutableMapOf("flow" to "Delivery", "taskStatus" to "ongoing",
            "taskStartTime" to "2000-01-01 00:00:00", "taskEndTime" to "2999-12-31 23:59:59",
            "taskNotificationTimes" to listOf(mapOf("time" to soon, "message" to "Call the receiver"), mapOf("time" to past))), "t9", false)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the queued broadcast before the alarms are inspected.
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Other alarms may be set at boot as well, so only those whose PendingIntent targets
        // TaskNotifAlarmReceiver are kept.
        val reminders = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == TaskNotifAlarmReceiver::class.java.name }
        // Only the future time is set.
        assertEquals(listOf(format.parse(soon)!!.time), reminders.map { it.triggerAtTime })
        // Firing the one remaining alarm queues the receiver, and the idle that follows lets it
        // run and post.
        alarms.fireAlarm(reminders[0])
        shadowOf(Looper.getMainLooper()).idle()

        // Notifications are reduced to title and text pairs, and those without a title are
        // filtered out before comparing.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getString(NotificationCompat.EXTRA_TEXT) }
        // The title is fixed text, and the body is the reminder's own message.
        assertEquals(listOf("Task reminder" to "Call the receiver"), shown.filter { it.first != null })
    }
}
