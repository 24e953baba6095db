package app.paket.mile.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import e.a.a.n.a_2;
import e.a.a.n.o;
import e.a.a.n.r;

public final class ConnectivityReceiverBackground extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only if all three checks pass. A null context does nothing.
        if (context != null)
            if (r.c.B0(context))
            if (!i.h0.r.v(o.b.d("SHARED_USER_NAME", ""))) {
                a_2.a.c(context);
            }
    }
}
