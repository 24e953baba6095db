/*
 * A broadcast receiver that starts a sync through TaskRepository. It does so only when a context
 * is present, the device reports a network connection, and a non-blank value is stored under
 * SHARED_USER_NAME.
 */
package app.paket.mile.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.AppTools;
import app.sync.PrefsStore;
import app.sync.TaskRepository;
import kotlin.text.StringsKt;

public final class ConnectivityReceiverBackground extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If any condition fails, nothing happens. An absent name reads as the empty default and
        // so counts as blank.
        if (context != null)
            if (AppTools.INSTANCE.isNetworkConnected(context))
            if (!StringsKt.isBlank(PrefsStore.INSTANCE.getString2("SHARED_USER_NAME", ""))) {
                TaskRepository.INSTANCE.startSync(context);
            }
    }
}
