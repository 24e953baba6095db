/*
 * Handles a task notification alarm: when a user name is stored and context and intent are
 * present, it reads the alarm timestamp from the intent extras and shows the reminders for that
 * time through NotifTools.
 */
package app.paket.mile.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.sync.DebugLog
import app.sync.PrefsStore

class TaskNotifAlarmReceiver : BroadcastReceiver() {
    val simpleClassName = TaskNotifAlarmReceiver::class.java.simpleName
    override fun onReceive(context: Context?, intent: Intent?) {
        DebugLog.logDebug(simpleClassName, "onReceive", "task notification alarm triggered")
        if (PrefsStore.getString("SHARED_USER_NAME", "").isNotBlank()) {
            if (context != null && intent != null) {
                intent.extras?.let { bundle ->
                    try {
                        // The extra is read untyped and parsed through toString, so a Long extra
                        // 42 and a String extra "42" both give 42.
                        val time = bundle.get("EXTRA_ALARM_TIMESTAMP").toString().toLong()
                        NotifTools.showReminderForTime(context, time)
                    } catch (ignore: NumberFormatException) {
                        // a missing or malformed timestamp is ignored
                    }
                }
            }
        }
    }
}
