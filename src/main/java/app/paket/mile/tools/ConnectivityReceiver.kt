/*
 * Starts a task sync on any broadcast it receives, but only when the network is connected and a
 * login token exists; a null context does nothing.
 */
package app.paket.mile.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.sync.TaskRepository
import app.sync.AppTools

class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            if (AppTools.isNetworkConnected(context) && AppTools.hasLoginToken()) {
                TaskRepository.startSync(context)
            }
        }
    }
}
