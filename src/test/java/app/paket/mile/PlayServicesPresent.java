package app.paket.mile;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services, a program on the device that Robolectric doesn't have: the
 * services report present and the security provider installed. The app's own checks stay.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implements(ProviderInstaller.class)
    public static class Installer {
        @Implementation
        protected static void installIfNeeded(Context context) {
        }
    }
}
