package app.paket.mile.bluetoothprinter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Crashlytics is a host service that this build gives no Firebase project: the keys the print
 * path sets go nowhere here.
 */
@Implements(FirebaseCrashlytics.class)
public class NoCrashlytics {
    @Implementation
    public static FirebaseCrashlytics getInstance() {
        return Shadow.newInstance(FirebaseCrashlytics.class, new Class<?>[]{CrashlyticsCore.class}, new Object[]{null});
    }

    @Implementation
    public void setCustomKey(String key, String value) {
    }

    @Implementation
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
