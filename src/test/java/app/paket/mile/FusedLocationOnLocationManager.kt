/*
 * A Robolectric shadow of LocationServices whose clients are java.lang.reflect.Proxy objects
 * dispatching on the method name. All fused clients share one map from LocationCallback to the
 * LocationListener registered for it. requestLocationUpdates fills that map and
 * removeLocationUpdates empties it, so a callback can be unregistered from any client. The
 * Activity overloads pass to the Context ones, and any other fused-client method throws
 * UnsupportedOperationException with its name.
 */
package app.paket.mile

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Play services' fused location (a program on the device) played by the platform LocationManager
 * that Robolectric shadows: a fix simulated on its GPS provider reaches the app's callbacks, the
 * network provider's last known fix answers lastLocation, and location settings always pass.
 */
@Implements(LocationServices::class)
class FusedLocationOnLocationManager {
    companion object {
        /**
         * Static, so it is shared by every client this shadow returns; an entry goes away only
         * through removeLocationUpdates.
         */
        private val listeners = HashMap<LocationCallback, LocationListener>()

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                when (method.name) {
                    "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
                    "requestLocationUpdates" -> {
                        // The callback is taken as the second argument of requestLocationUpdates,
                        // and the removal below takes it as the first.
                        val callback = args[1] as LocationCallback
                        // Each fix reaches the app as a LocationResult holding that one location.
                        val listener = LocationListener { fix: Location -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
                        listeners[callback] = listener
                        // An interval of 0 ms and a distance of 0 m pass on every simulated fix,
                        // delivered on the main looper.
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
                        Tasks.forResult(null)
                    }
                    "removeLocationUpdates" -> Tasks.forResult(listeners.remove(args[0])?.let { manager.removeUpdates(it) })
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = getFusedLocationProviderClient(activity as Context)

        @JvmStatic @Implementation
        fun getSettingsClient(context: Context): SettingsClient =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SettingsClient::class.java)) { _, _, _ -> Tasks.forResult(null) } as SettingsClient

        @JvmStatic @Implementation
        fun getSettingsClient(activity: Activity): SettingsClient = getSettingsClient(activity as Context)
    }
}
