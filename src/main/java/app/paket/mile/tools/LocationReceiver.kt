/*
 * Restores the location alarm on broadcast, but only when a stored user name is non-blank and both
 * context and intent are non-null.
 */
package app.paket.mile.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.sync.LocationTracker
import app.sync.PrefsStore

class LocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (PrefsStore.getString("SHARED_USER_NAME", "").isNotBlank()) {
            if (context != null && intent != null) {
                LocationTracker.restoreLocationAlarm(context)
            }
        }
    }
}
