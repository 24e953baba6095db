/*
 * On broadcast, if a user name is stored and context is non-null, starts the GPS service, restores
 * the location alarm passing true, then refreshes all task notifications, in that order.
 */
package app.paket.mile.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.sync.LocationTracker
import app.sync.PrefsStore
import app.sync.AppTools

class RebootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && PrefsStore.getString("SHARED_USER_NAME", "").isNotBlank()) {
            AppTools.startGpsService(context)
            LocationTracker.restoreLocationAlarm(context, true)
            NotifTools.updateAllTaskNotifs(context)
        }
    }

}
