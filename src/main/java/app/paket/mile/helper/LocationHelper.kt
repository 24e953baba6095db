/*
 * Obtains one device location and delivers it as a LocationOutcome, drawing on the Play Services
 * fused client, the GPS and network providers of LocationManager, or cached last-known fixes. A
 * request enters through getLocation or getLocationSuspend, which probes the device with
 * getLocationCapabilities, lets determineStrategy pick a LocationStrategy and dispatches to one
 * try* routine. Each try* routine bridges listener callbacks into a coroutine through a
 * ContinuationState, so whichever of success, timeout, provider loss or failure comes first
 * resumes the caller. Jobs, listeners, fused callbacks and continuations are kept in keyed maps so
 * cleanupResources can tear them down on pause, and release also cancels the scope on destroy. The
 * locationInProgress flag admits one request at a time, and lastLocation holds the best fix seen
 * during that request.
 */
package app.paket.mile.helper

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Only the application context is held, through a weak reference, so a cleared context makes
 * requests end with CONTEXT_DESTROYED. A non-null lifecycle owner ties pause and destroy cleanup
 * to it, while a null owner leaves release to the caller.
 */
class LocationHelper(context: Context, lifecycleOwner: LifecycleOwner?) : LifecycleObserver {
    private val contextRef = WeakReference(context.applicationContext)
    /**
     * SupervisorJob keeps one failing timeout or callback coroutine from cancelling its siblings.
     * After release cancels this scope, new launches on it do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null when Play Services was not available or could not be initialised, and set back to null
     * by release. Every fused call goes through ?., so without a client the fused path makes no
     * calls and is left to its timeout fallback.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    // Thread safety and state management
    @Volatile
    private var locationInProgress = AtomicBoolean(false)

    /**
     * Best fix seen by the running request. The fused, GPS and network listeners compare new fixes
     * against it with isBetterLocation, and their timeouts read it. The finally block of
     * getLocationSuspend sets it to null, so the next request starts without a previous fix.
     */
    @Volatile
    private var lastLocation: Location? = null

    // Resource tracking for cleanup
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Keys are random strings built inside each try* routine, so the timeout job and the listener
     * of one request can find and remove each other's entries without touching other requests.
     */
    private val activeLocationListeners = ConcurrentHashMap<String, LocationListener>()
    /**
     * Fused callbacks are keyed by the same jobKey as their timeout job, unlike the provider
     * listeners, which get a separate listenerKey.
     */
    private val activeFusedCallbacks = ConcurrentHashMap<String, LocationCallback>()
    /**
     * Continuations whose requests are not yet finished. cleanupResources resumes each one with an
     * UNKNOWN error so that no suspended caller is left waiting.
     */
    private val pendingContinuations = ConcurrentHashMap<String, ContinuationState>()

    // Lazy LocationManager
    private val locationManagerLazy = lazy {
        // Resolved on the first read of locationManager. If the context is already gone, or the
        // service is not a LocationManager, the lazy stores null and keeps returning it for the
        // life of this helper.
        contextRef.get()?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    private val locationManager: LocationManager?
        get() = locationManagerLazy.value

    /**
     * Produced by determineStrategy and mapped onto a try* routine in getLocationSuspend, where
     * both FUSED values go to tryFusedLocation.
     */
    enum class LocationStrategy {
        FUSED_HIGH_ACCURACY,
        FUSED_BALANCED,
        GPS_ONLY,
        NETWORK_ONLY,
        LAST_KNOWN_ONLY,
        NO_CAPABILITY
    }

    /**
     * Reported in Success to tell which path produced the fix. LAST_KNOWN marks fused fixes,
     * either cached or taken from the fused lastLocation. PASSIVE_PROVIDER marks a cached fix from
     * the passive provider.
     */
    enum class LocationSource {
        FUSED_HIGH_ACCURACY,
        FUSED_BALANCED,
        GPS_PROVIDER,
        NETWORK_PROVIDER,
        LAST_KNOWN,
        PASSIVE_PROVIDER
    }

    /**
     * GPS_DISABLED and NETWORK_DISABLED arise when a provider is switched off mid-request.
     * ALREADY_REQUESTING comes from the in-progress flag, TIMEOUT from a GPS timeout with no fix,
     * and UNKNOWN from thrown exceptions, failed fused registration and cleanup.
     */
    enum class LocationError {
        NO_PERMISSION,
        NO_CAPABILITY,
        TIMEOUT,
        GPS_DISABLED,
        NETWORK_DISABLED,
        PLAY_SERVICES_UNAVAILABLE,
        CONTEXT_DESTROYED,
        ALREADY_REQUESTING,
        UNKNOWN
    }

    /**
     * Every path ends in one of these two shapes: a fix with its source and accuracy, or an error
     * code with an optional message.
     */
    sealed class LocationOutcome {
        data class Success(
            val location: Location,
            val source: LocationSource,
            val accuracy: Float
        ) : LocationOutcome() {
            /**
             * Accuracy is printed in metres next to the coordinates. getLocation uses this form
             * for its result log.
             */
            override fun toString(): String {
                return "Success(source=$source, accuracy=${accuracy}m, lat=${location.latitude}, lng=${location.longitude})"
            }
        }

        data class Error(
            val error: LocationError,
            val message: String? = null
        ) : LocationOutcome() {
            override fun toString(): String {
                // The colon and message appear only when a message exists, for example
                // Error(NO_PERMISSION) or Error(UNKNOWN: Location request cancelled).
                return "Error($error${message?.let { ": $it" } ?: ""})"
            }
        }
    }

    /**
     * A snapshot built fresh on each getLocationCapabilities call. The has* fields come from
     * hardware features and system services, and the is*Enabled fields come from the
     * LocationManager provider switches.
     */
    data class LocationCapabilities(
        val hasGooglePlayServices: Boolean,
        val hasGPS: Boolean,
        val hasNetwork: Boolean,
        val hasWiFi: Boolean,
        val hasSIM: Boolean,
        val hasInternet: Boolean,
        val hasLocationPermission: Boolean,
        val isGPSEnabled: Boolean,
        val isNetworkEnabled: Boolean,
        val recommendedStrategy: LocationStrategy
    )

    /**
     * Helper class to track continuation state
     */
    private class ContinuationState(
        val continuation: Continuation<LocationOutcome>,
        val resumed: AtomicBoolean = AtomicBoolean(false)
    ) {
        /**
         * Only resume the continuation if it hasn't been resumed yet
         */
        fun tryResume(result: LocationOutcome): Boolean {
            // Timeout jobs, listener callbacks, task failure listeners and cleanupResources can
            // all race to finish the same request. compareAndSet lets the first of them resume and
            // turns the rest into a logged no-op, since resuming a Kotlin continuation twice
            // throws IllegalStateException.
            return if (resumed.compareAndSet(false, true)) {
                continuation.resume(result)
                true
            } else {
                Log.w("LocationHelper", "Attempted to resume already-resumed continuation")
                false
            }
        }
    }

    // ================= INITIALIZATION =================
    init {
        // Registering makes the annotated onPause and onDestroy methods run on the owner's pause
        // and destroy events.
        lifecycleOwner?.lifecycle?.addObserver(this)
        // This is the only call site, so once release has set the client to null it stays null for
        // this instance.
        initFusedLocationClient()
        Log.d("LocationHelper", "LocationHelper initialized")
    }

    /**
     * Initialize FusedLocationProviderClient safely
     */
    private fun initFusedLocationClient() {
        contextRef.get()?.let { context ->
            try {
                val availability = GoogleApiAvailability.getInstance()
                val resultCode = availability.isGooglePlayServicesAvailable(context)

                // Any result code other than SUCCESS leaves fusedLocationClient null, and
                // determineStrategy then never picks a FUSED strategy because its own availability
                // check fails the same way.
                if (resultCode == ConnectionResult.SUCCESS) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                    Log.d("LocationHelper", "Fused Location Client initialized")
                } else {
                    Log.w("LocationHelper", "Google Play Services not available")
                }
            } catch (e: Exception) {
                // An exception while checking or creating the client is logged and also leaves the
                // client null.
                Log.e("LocationHelper", "Failed to initialize Fused Location Client", e)
                fusedLocationClient = null
            }
        }
    }

    /**
     * Get detailed device capabilities
     */
    fun getLocationCapabilities(context: Context): LocationCapabilities {
        // Takes the context as a parameter instead of reading contextRef. The provider switches
        // below still go through the lazily resolved locationManager.
        val googleAvailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        val packageManager = context.packageManager
        val hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
        val hasNetwork = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
        val hasWifi = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // True only when the SIM state is READY. An absent or locked SIM, or no telephony service
        // at all, counts as false.
        val hasSim = telephonyManager?.simState == TelephonyManager.SIM_STATE_READY

        val hasInternet = isNetworkAvailable(context)
        val hasPermission = hasLocationPermission(context)

        // If there is no LocationManager, both providers are reported as disabled.
        val isGpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val isNetworkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false

        // The permission check is repeated inside determineStrategy, so a direct caller of this
        // public method gets NO_CAPABILITY when permission is missing.
        val strategy = determineStrategy(
            hasPermission,
            googleAvailable,
            hasGps,
            hasNetwork,
            hasWifi,
            isGpsEnabled,
            isNetworkEnabled
        )

        return LocationCapabilities(
            hasGooglePlayServices = googleAvailable,
            hasGPS = hasGps,
            hasNetwork = hasNetwork,
            hasWiFi = hasWifi,
            hasSIM = hasSim,
            hasInternet = hasInternet,
            hasLocationPermission = hasPermission,
            isGPSEnabled = isGpsEnabled,
            isNetworkEnabled = isNetworkEnabled,
            recommendedStrategy = strategy
        )
    }

    /**
     * Check location permission safely
     */
    private fun hasLocationPermission(context: Context): Boolean {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as no
        // permission everywhere this helper checks.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check internet connectivity safely
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return false

        // From API 23 the active network's capabilities are asked for INTERNET. Earlier versions
        // use the deprecated NetworkInfo connected flag instead. A null network, null capabilities
        // or null info all yield false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnected ?: false
        }
    }

    /**
     * Determine best location strategy
     */
    private fun determineStrategy(
        hasPermission: Boolean,
        googleAvailable: Boolean,
        hasGps: Boolean,
        hasNetwork: Boolean,
        hasWifi: Boolean,
        isGpsEnabled: Boolean,
        isNetworkEnabled: Boolean
    ): LocationStrategy {
        // Without fine-location permission, no other input changes the result.
        if (!hasPermission) return LocationStrategy.NO_CAPABILITY

        return when {
            // Fused is chosen only when Play Services is present and at least one provider switch
            // is on. Example: with Play Services, GPS hardware switched off and the network switch
            // on, the result is FUSED_BALANCED if network or WiFi hardware exists. If neither
            // exists, the result is LAST_KNOWN_ONLY despite the enabled switch.
            googleAvailable && (isGpsEnabled || isNetworkEnabled) -> {
                when {
                    hasGps && isGpsEnabled -> LocationStrategy.FUSED_HIGH_ACCURACY
                    hasNetwork || hasWifi -> LocationStrategy.FUSED_BALANCED
                    else -> LocationStrategy.LAST_KNOWN_ONLY
                }
            }
            // Without Play Services, GPS is preferred over network when both are present and
            // switched on. When neither provider is usable, only cached fixes are tried.
            isGpsEnabled && hasGps -> LocationStrategy.GPS_ONLY
            isNetworkEnabled && hasNetwork -> LocationStrategy.NETWORK_ONLY
            else -> LocationStrategy.LAST_KNOWN_ONLY
        }
    }

    /**
     * Build detailed capabilities report
     */
    fun buildCapabilitiesReport(): String {
        // Returns a plain message instead of throwing when the weak context has been cleared.
        val context = contextRef.get() ?: return "Context destroyed"
        val caps = getLocationCapabilities(context)
        // trimMargin strips each line up to and including its leading '|', so the indentation of
        // the literal does not reach the report.
        return """
            |Location Capabilities Report
            |============================
            |Google Play Services: ${if (caps.hasGooglePlayServices) "✅" else "❌"}
            |GPS Hardware: ${if (caps.hasGPS) "✅" else "❌"}
            |GPS Enabled: ${if (caps.isGPSEnabled) "✅" else "❌"}
            |Network Location: ${if (caps.hasNetwork) "✅" else "❌"}
            |Network Enabled: ${if (caps.isNetworkEnabled) "✅" else "❌"}
            |WiFi: ${if (caps.hasWiFi) "✅" else "❌"}
            |SIM Card: ${if (caps.hasSIM) "✅" else "❌"}
            |Internet: ${if (caps.hasInternet) "✅" else "❌"}
            |Location Permission: ${if (caps.hasLocationPermission) "✅" else "❌"}
            |
            |Recommended Strategy: ${caps.recommendedStrategy}
        """.trimMargin()
    }

    /**
     * Public API - Get location
     */
    fun getLocation(forceHighAccuracy: Boolean, callback: (LocationOutcome) -> Unit) {
        // The callback runs on a thread of the helper's IO scope, not the main thread, so the
        // caller must post any UI work itself.
        Log.d("LocationHelper", "getLocation called with forceHighAccuracy=$forceHighAccuracy")
        // If release has already cancelled the scope, this coroutine never starts and the callback
        // is not called.
        scope.launch {
            try {
                val result = getLocationSuspend(forceHighAccuracy)
                Log.d("LocationHelper", "Location result: $result")
                callback(result)
            } catch (e: Exception) {
                Log.e("LocationHelper", "Error getting location", e)
                callback(LocationOutcome.Error(LocationError.UNKNOWN, e.message))
            }
        }
    }

    /**
     * Main suspend function
     */
    suspend fun getLocationSuspend(forceHighAccuracy: Boolean): LocationOutcome = withContext(Dispatchers.IO) {
        Log.d("LocationHelper", "getLocationSuspend called")

        // A second call while a request runs returns ALREADY_REQUESTING at once instead of
        // waiting. This return sits before the try, so a rejected call never clears the flag owned
        // by the running request.
        if (!locationInProgress.compareAndSet(false, true)) {
            Log.w("LocationHelper", "Location request already in progress")
            return@withContext LocationOutcome.Error(
                LocationError.ALREADY_REQUESTING,
                "Location request already in progress"
            )
        }

        // From here on, every exit, early returns included, passes through the finally block.
        try {
            val context = contextRef.get()
            if (context == null) {
                Log.e("LocationHelper", "Context has been destroyed")
                return@withContext LocationOutcome.Error(
                    LocationError.CONTEXT_DESTROYED,
                    "Context has been destroyed"
                )
            }

            if (!hasLocationPermission(context)) {
                Log.w("LocationHelper", "No location permission")
                return@withContext LocationOutcome.Error(LocationError.NO_PERMISSION)
            }

            // Capabilities are read again on each request, so switches toggled since the last call
            // are taken into account.
            val capabilities = getLocationCapabilities(context)
            Log.d("LocationHelper", "Capabilities: ${capabilities.recommendedStrategy}")

            // This when is the value of the withContext block, so the outcome of each branch is
            // the function's result.
            when (capabilities.recommendedStrategy) {
                LocationStrategy.NO_CAPABILITY -> {
                    Log.e("LocationHelper", "No location capability available")
                    LocationOutcome.Error(LocationError.NO_CAPABILITY)
                }

                LocationStrategy.FUSED_HIGH_ACCURACY,
                    LocationStrategy.FUSED_BALANCED -> {
                    Log.d("LocationHelper", "Using Fused Location Provider")
                    tryFusedLocation(context, capabilities, forceHighAccuracy)
                }

                LocationStrategy.GPS_ONLY -> {
                    Log.d("LocationHelper", "Using GPS Provider")
                    tryGPSLocation(context)
                }

                LocationStrategy.NETWORK_ONLY -> {
                    Log.d("LocationHelper", "Using Network Provider")
                    tryNetworkLocation(context)
                }

                LocationStrategy.LAST_KNOWN_ONLY -> {
                    Log.d("LocationHelper", "Using Last Known Location")
                    tryLastKnownLocation(context)
                }
            }
        } finally {
            // Reached only after the chosen try* routine has resumed or an early return has fired,
            // so the flag is freed only once this request has an outcome.
            locationInProgress.set(false)
            lastLocation = null
            Log.d("LocationHelper", "Location request completed")
        }
    }

    /**
     * Try Fused Location with proper continuation handling
     */
    @SuppressLint("MissingPermission")
    private suspend fun tryFusedLocation(
        context: Context,
        capabilities: LocationCapabilities,
        forceHighAccuracy: Boolean
    ): LocationOutcome = suspendCoroutine { cont ->
        val jobKey = "fused_${UUID.randomUUID()}"
        // One random jobKey names both the timeout job and the fused callback, and the
        // continuation key is derived from it, so every completion path can remove all three
        // entries.
        val continuationKey = "continuation_$jobKey"
        val continuationState = ContinuationState(cont)
        // Registered before any listener is wired, so cleanupResources can end this request at any
        // point after this line.
        pendingContinuations[continuationKey] = continuationState

        Log.d("LocationHelper", "Starting Fused Location request with key=$jobKey")

        // Timeout: if no fix is accepted within 20 s, the fused callback is removed and
        // tryFallbackProviders tries GPS, network or cached fixes. The caller receives that path's
        // outcome and source.
        val job = scope.launch {
            delay(20000) // 20 second timeout
            Log.w("LocationHelper", "Fused location timeout, trying fallback")

            // Clean up callback first
            val callback = activeFusedCallbacks[jobKey]
            if (callback != null) {
                fusedLocationClient?.removeLocationUpdates(callback)
            }
            activeFusedCallbacks.remove(jobKey)
            activeJobs.remove(jobKey)

            // runBlocking holds this IO thread while the fallback waits on its own listeners and
            // timeouts, so the caller can wait the 20 s here plus the fallback's own time.
            val result = runBlocking { tryFallbackProviders(context) }
            continuationState.tryResume(result)
            pendingContinuations.remove(continuationKey)
        }
        // Stored so cleanupResources can cancel it. The other completion paths cancel it through
        // the local reference.
        activeJobs[jobKey] = job

        // Try last location first
        val lastLocationTask = fusedLocationClient?.lastLocation
        // The cached fused fix is checked alongside the fresh request below. If it is under five
        // minutes old (the default 300000 ms of isLocationFresh), it wins, the update request is
        // removed and the fix is reported as LAST_KNOWN.
        lastLocationTask?.addOnSuccessListener { location ->
            if (location != null && isLocationFresh(location)) {
                Log.d("LocationHelper", "Using fresh last location from Fused")
                job.cancel()
                activeJobs.remove(jobKey)
                activeFusedCallbacks.remove(jobKey)?.let { fusedLocationClient?.removeLocationUpdates(it) }
                continuationState.tryResume(LocationOutcome.Success(
                    location,
                    LocationSource.LAST_KNOWN,
                    location.accuracy
                ))
                pendingContinuations.remove(continuationKey)
            } else {
                Log.d("LocationHelper", "Last location not fresh, requesting new location")
            }
        }?.addOnFailureListener(LastLocationFailureListener)

        // Request new location
        val priority = when {
            forceHighAccuracy && capabilities.hasGPS -> LocationRequest.PRIORITY_HIGH_ACCURACY
            !capabilities.hasNetwork && !capabilities.hasWiFi -> LocationRequest.PRIORITY_LOW_POWER
            else -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        // At most three updates are delivered, about every 5 s, never closer than 2 s, and batched
        // for up to 10 s. If none of the three is accepted, the 20 s timeout ends the request.
        val locationRequest = LocationRequest.create().apply {
            this.priority = priority
            interval = 5000
            fastestInterval = 2000
            maxWaitTime = 10000
            numUpdates = 3
        }

        val callback = object : LocationCallback() {
            override fun onLocationAvailability(availability: LocationAvailability) {
                super.onLocationAvailability(availability)
                if (!availability.isLocationAvailable) {
                    Log.w("LocationHelper", "Location not available from Fused Provider")
                }
            }

            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                val location = result.lastLocation

                if (location != null) {
                    Log.d("LocationHelper", "Fused location received: accuracy=${location.accuracy}m")

                    // A fix finishes the request only if it beats the best so far and is within
                    // 100 m. A better but coarser fix is kept in lastLocation while the request
                    // keeps waiting.
                    if (isBetterLocation(location, lastLocation)) {
                        lastLocation = location
                        if (location.accuracy <= 100) {
                            Log.d("LocationHelper", "Location accuracy good enough, returning")
                            job.cancel()
                            fusedLocationClient?.removeLocationUpdates(this)
                            activeFusedCallbacks.remove(jobKey)
                            activeJobs.remove(jobKey)
                            // The source follows the requested priority, not the fix's provider,
                            // so LOW_POWER requests are also reported as FUSED_BALANCED.
                            continuationState.tryResume(LocationOutcome.Success(
                                location,
                                if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    LocationSource.FUSED_HIGH_ACCURACY
                                else LocationSource.FUSED_BALANCED,
                                location.accuracy
                            ))
                            pendingContinuations.remove(continuationKey)
                        }
                    }
                }
            }
        }

        // Registered before the request is made, so the timeout can find and remove it.
        activeFusedCallbacks[jobKey] = callback

        try {
            // Updates are delivered on the main looper. With no fused client the call is skipped
            // and the request waits for the timeout to fall back.
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper()
            )?.addOnFailureListener { e ->
                Log.e("LocationHelper", "Failed to request location updates", e)
                // A failed registration cancels the timeout and ends the request with UNKNOWN and
                // the task's message.
                job.cancel()
                activeJobs.remove(jobKey)
                activeFusedCallbacks.remove(jobKey)
                continuationState.tryResume(LocationOutcome.Error(
                    LocationError.UNKNOWN,
                    e.message
                ))
                pendingContinuations.remove(continuationKey)
            }
        } catch (e: SecurityException) {
            // Thrown synchronously when the permission is missing at this call; mapped to
            // NO_PERMISSION.
            Log.e("LocationHelper", "SecurityException requesting location", e)
            job.cancel()
            activeJobs.remove(jobKey)
            activeFusedCallbacks.remove(jobKey)
            continuationState.tryResume(LocationOutcome.Error(LocationError.NO_PERMISSION))
            pendingContinuations.remove(continuationKey)
        }
    }

    /**
     * Try fallback providers with proper continuation handling
     */
    private suspend fun tryFallbackProviders(context: Context): LocationOutcome {
        Log.d("LocationHelper", "Trying manual providers as fallback")
        // Capabilities are read again at fallback time. Unlike determineStrategy, the choice here
        // ignores hardware features and Play Services and goes by the provider switches alone, GPS
        // first.
        val capabilities = getLocationCapabilities(context)

        return when {
            capabilities.isGPSEnabled -> tryGPSLocation(context)
            capabilities.isNetworkEnabled -> tryNetworkLocation(context)
            else -> tryLastKnownLocation(context)
        }
    }

    /**
     * Try GPS location with proper continuation handling
     */
    @SuppressLint("MissingPermission")
    private suspend fun tryGPSLocation(context: Context): LocationOutcome = suspendCoroutine { cont ->
        val jobKey = "gps_${UUID.randomUUID()}"
        // The listener gets its own random key, separate from jobKey, and the timeout looks it up
        // by that key.
        val listenerKey = "gps_listener_${UUID.randomUUID()}"
        val continuationKey = "continuation_$jobKey"
        val continuationState = ContinuationState(cont)
        pendingContinuations[continuationKey] = continuationState

        Log.d("LocationHelper", "Starting GPS location request with key=$jobKey")

        // Timeout after 15 s: the listener is removed and the best fix in lastLocation is returned
        // even if it is coarser than 100 m. With no fix, the outcome is TIMEOUT.
        val job = scope.launch {
            delay(15000) // 15 second timeout
            Log.w("LocationHelper", "GPS timeout reached")

            // Clean up listener
            val listener = activeLocationListeners[listenerKey]
            if (listener != null) {
                locationManager?.removeUpdates(listener)
            }
            activeLocationListeners.remove(listenerKey)
            activeJobs.remove(jobKey)

            // lastLocation is shared within the request, so when GPS runs as the fused fallback, a
            // fix stored by the fused attempt also counts here and is reported as GPS_PROVIDER.
            val result = lastLocation?.let { bestLocation ->
                Log.d("LocationHelper", "Returning best available GPS location")
                LocationOutcome.Success(bestLocation, LocationSource.GPS_PROVIDER, bestLocation.accuracy)
            } ?: run {
                Log.w("LocationHelper", "GPS timeout with no location")
                LocationOutcome.Error(LocationError.TIMEOUT)
            }

            continuationState.tryResume(result)
            pendingContinuations.remove(continuationKey)
        }
        activeJobs[jobKey] = job

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d("LocationHelper", "GPS location received: accuracy=${location.accuracy}m")
                // Uses the same acceptance rule as the fused path: better than the best so far and
                // within 100 m. Otherwise the fix is only stored.
                if (isBetterLocation(location, lastLocation)) {
                    lastLocation = location
                    if (location.accuracy <= 100) {
                        Log.d("LocationHelper", "GPS location good enough, returning")
                        job.cancel()
                        locationManager?.removeUpdates(this)
                        activeLocationListeners.remove(listenerKey)
                        activeJobs.remove(jobKey)
                        continuationState.tryResume(LocationOutcome.Success(
                            location,
                            LocationSource.GPS_PROVIDER,
                            location.accuracy
                        ))
                        pendingContinuations.remove(continuationKey)
                    }
                }
            }

            override fun onProviderEnabled(provider: String) {
                Log.d("LocationHelper", "GPS provider enabled")
            }

            // Switching GPS off mid-request ends it at once with GPS_DISABLED instead of waiting
            // for the timeout.
            override fun onProviderDisabled(provider: String) {
                Log.w("LocationHelper", "GPS provider disabled")
                job.cancel()
                locationManager?.removeUpdates(this)
                activeLocationListeners.remove(listenerKey)
                activeJobs.remove(jobKey)
                continuationState.tryResume(LocationOutcome.Error(LocationError.GPS_DISABLED))
                pendingContinuations.remove(continuationKey)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        activeLocationListeners[listenerKey] = listener

        try {
            // Asks for updates every 1 s with no minimum distance, delivered on the main looper.
            // With a null locationManager the call is skipped and only the timeout can finish the
            // request.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                0f,
                listener,
                Looper.getMainLooper()
            )
        } catch (e: Exception) {
            // Any exception, SecurityException included, ends the request with UNKNOWN.
            Log.e("LocationHelper", "Error requesting GPS updates", e)
            job.cancel()
            activeJobs.remove(jobKey)
            activeLocationListeners.remove(listenerKey)
            continuationState.tryResume(LocationOutcome.Error(LocationError.UNKNOWN, e.message))
            pendingContinuations.remove(continuationKey)
        }
    }

    /**
     * Try network location with proper continuation handling
     */
    @SuppressLint("MissingPermission")
    private suspend fun tryNetworkLocation(context: Context): LocationOutcome = suspendCoroutine { cont ->
        val jobKey = "network_${UUID.randomUUID()}"
        val listenerKey = "network_listener_${UUID.randomUUID()}"
        val continuationKey = "continuation_$jobKey"
        val continuationState = ContinuationState(cont)
        pendingContinuations[continuationKey] = continuationState

        Log.d("LocationHelper", "Starting Network location request with key=$jobKey")

        // Timeout after 10 s: returns the best fix seen so far. With none, it launches
        // tryLastKnownLocation and resumes with that result.
        val job = scope.launch {
            delay(10000) // 10 second timeout
            Log.w("LocationHelper", "Network timeout reached")

            // Clean up listener
            val listener = activeLocationListeners[listenerKey]
            if (listener != null) {
                locationManager?.removeUpdates(listener)
            }
            activeLocationListeners.remove(listenerKey)
            activeJobs.remove(jobKey)

            val bestLocation = lastLocation
            if (bestLocation != null) {
                Log.d("LocationHelper", "Returning best available Network location")
                continuationState.tryResume(
                    LocationOutcome.Success(bestLocation, LocationSource.NETWORK_PROVIDER, bestLocation.accuracy)
                )
            } else {
                Log.w("LocationHelper", "Network timeout, trying last known")
                scope.launch {
                    val fallback = tryLastKnownLocation(context)
                    continuationState.tryResume(fallback)
                }
            }

            pendingContinuations.remove(continuationKey)
        }
        activeJobs[jobKey] = job

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d("LocationHelper", "Network location received: accuracy=${location.accuracy}m")
                // Unlike GPS there is no accuracy threshold. The first better fix opens a 3 s
                // window, and the result is whatever lastLocation holds when the window ends. Each
                // further better fix opens another window; the first to finish resumes the caller,
                // and tryResume absorbs the later ones.
                if (isBetterLocation(location, lastLocation)) {
                    lastLocation = location
                    // Wait 3 seconds, then return the best location received so far
                    scope.launch {
                        delay(3000)
                        Log.d("LocationHelper", "Network location delay passed, returning location")
                        // Cancelling the timeout here keeps it from also resuming the caller or
                        // launching the last-known fallback.
                        job.cancel()
                        activeLocationListeners[listenerKey]?.let {
                            locationManager?.removeUpdates(it)
                        }
                        activeLocationListeners.remove(listenerKey)
                        activeJobs.remove(jobKey)

                        lastLocation?.let { bestLocation ->
                            continuationState.tryResume(LocationOutcome.Success(
                                bestLocation,
                                LocationSource.NETWORK_PROVIDER,
                                bestLocation.accuracy
                            ))
                        }
                        pendingContinuations.remove(continuationKey)
                    }
                }
            }

            override fun onProviderEnabled(provider: String) {
                Log.d("LocationHelper", "Network provider enabled")
            }

            override fun onProviderDisabled(provider: String) {
                // Switching the network provider off mid-request ends it at once with
                // NETWORK_DISABLED.
                Log.w("LocationHelper", "Network provider disabled")
                job.cancel()
                locationManager?.removeUpdates(this)
                activeLocationListeners.remove(listenerKey)
                activeJobs.remove(jobKey)
                continuationState.tryResume(LocationOutcome.Error(LocationError.NETWORK_DISABLED))
                pendingContinuations.remove(continuationKey)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        activeLocationListeners[listenerKey] = listener

        try {
            // The same 1 s, zero-distance request as the GPS path, but on the network provider.
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000L,
                0f,
                listener,
                Looper.getMainLooper()
            )
        } catch (e: Exception) {
            // Unlike the GPS path, a failed network request falls through to tryLastKnownLocation
            // instead of returning an error.
            Log.e("LocationHelper", "Error requesting Network updates", e)
            job.cancel()
            activeJobs.remove(jobKey)
            activeLocationListeners.remove(listenerKey)
            scope.launch {
                val fallback = tryLastKnownLocation(context)
                continuationState.tryResume(fallback)
                pendingContinuations.remove(continuationKey)
            }
        }
    }

    /**
     * Try last known location from the manual providers and the fused client
     */
    @SuppressLint("MissingPermission")
    private suspend fun tryLastKnownLocation(context: Context): LocationOutcome {
        Log.d("LocationHelper", "Trying last known location")

        // Try manual providers
        var bestLocation: Location? = null
        // Defaults to LAST_KNOWN and is overwritten when a provider fix wins.
        var bestSource: LocationSource = LocationSource.LAST_KNOWN

        // GPS, network and passive providers are each asked for their cached fix. Only enabled
        // providers are queried, only fixes younger than 10 minutes (600000 ms) are considered,
        // and candidates are compared with isBetterLocation.
        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            try {
                if (locationManager?.isProviderEnabled(provider) == true) {
                    val lastKnown = locationManager?.getLastKnownLocation(provider)
                    if (lastKnown != null) {
                        Log.d(
                            "LocationHelper",
                            "Last known from $provider: accuracy=${lastKnown.accuracy}m, age=${System.currentTimeMillis() - lastKnown.time}ms"
                        )
                        if (isLocationFresh(lastKnown, 10 * 60 * 1000)) {
                            if (isBetterLocation(lastKnown, bestLocation)) {
                                bestLocation = lastKnown
                                bestSource = when (provider) {
                                    LocationManager.GPS_PROVIDER -> LocationSource.GPS_PROVIDER
                                    LocationManager.NETWORK_PROVIDER -> LocationSource.NETWORK_PROVIDER
                                    else -> LocationSource.PASSIVE_PROVIDER
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A provider that throws is logged and skipped, so the remaining providers are
                // still tried.
                Log.w("LocationHelper", "Error getting last known from $provider", e)
            }
        }

        // Try fused last location
        try {
            // Wraps the fused lastLocation task in a suspension. With no fused client the elvis
            // resumes null at once, and a failed task also resumes null.
            val fusedLocation = suspendCoroutine<Location?> { cont ->
                fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                    cont.resume(location)
                }?.addOnFailureListener { e ->
                    Log.w("LocationHelper", "Failed to get fused last location", e)
                    cont.resume(null)
                } ?: cont.resume(null)
            }

            // The fused fix is not age-checked, so it can beat the provider fixes even when it is
            // older than 10 minutes, provided isBetterLocation prefers it.
            if (fusedLocation != null) {
                Log.d("LocationHelper", "Last known from Fused: accuracy=${fusedLocation.accuracy}m")
                if (isBetterLocation(fusedLocation, bestLocation)) {
                    bestLocation = fusedLocation
                    bestSource = LocationSource.LAST_KNOWN
                }
            }
        } catch (e: Exception) {
            Log.w("LocationHelper", "Error getting fused last location", e)
        }

        // With no candidate at all, the outcome is NO_CAPABILITY with a message rather than
        // TIMEOUT.
        return bestLocation?.let { location ->
            Log.d("LocationHelper", "Returning last known location from $bestSource")
            LocationOutcome.Success(location, bestSource, location.accuracy)
        } ?: run {
            Log.e("LocationHelper", "No last known location available")
            LocationOutcome.Error(LocationError.NO_CAPABILITY, "No location available")
        }
    }

    /**
     * Helper: Check if location is better than current best
     */
    private fun isBetterLocation(location: Location, currentBest: Location?): Boolean {
        // Any fix beats having none.
        if (currentBest == null) return true

        // Example: a fix 3 minutes newer wins regardless of accuracy, and one 3 minutes older
        // loses. Within two minutes either way, accuracy decides.
        val timeDelta = location.time - currentBest.time
        val isSignificantlyNewer = timeDelta > TWO_MINUTES
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES
        val isNewer = timeDelta > 0

        if (isSignificantlyNewer) return true
        if (isSignificantlyOlder) return false

        // Accuracy difference in metres, truncated toward zero, so a gap under 1 m counts as
        // equal. Example: a 30 m fix against a 50 m best gives -20 and wins even if older. A 150 m
        // fix that is newer, against 40 m from the same provider, gives 110 and wins. A 250 m fix
        // gives 210 and loses.
        val accuracyDelta = (location.accuracy - currentBest.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200
        val isFromSameProvider = location.provider == currentBest.provider

        return when {
            isMoreAccurate -> true
            // A newer fix of equal accuracy wins. With equal time and equal accuracy, the current
            // best is kept.
            isNewer && !isLessAccurate -> true
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
            else -> false
        }
    }

    /**
     * Helper: Check if location is recent enough
     */
    private fun isLocationFresh(location: Location, maxAge: Long = 5 * 60 * 1000): Boolean {
        // Age is measured against the wall clock and must be strictly below maxAge. A fix
        // timestamped in the future has a negative age and counts as fresh.
        val age = System.currentTimeMillis() - location.time
        return age < maxAge
    }

    /**
     * Cleanup all resources properly
     */
    private fun cleanupResources() {
        Log.d("LocationHelper", "Cleaning up location resources")

        // Cancel all jobs
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()

        // Remove all location listeners
        activeLocationListeners.values.forEach { listener ->
            try {
                locationManager?.removeUpdates(listener)
            } catch (e: Exception) {
                Log.w("LocationHelper", "Error removing location listener", e)
            }
        }
        activeLocationListeners.clear()

        // Remove all fused callbacks
        activeFusedCallbacks.values.forEach { callback ->
            try {
                fusedLocationClient?.removeLocationUpdates(callback)
            } catch (e: Exception) {
                Log.w("LocationHelper", "Error removing fused callback", e)
            }
        }
        activeFusedCallbacks.clear()

        // End all pending continuations with an error, then drop them
        pendingContinuations.values.forEach {
            // Each pending caller is resumed with UNKNOWN. tryResume makes this a no-op for
            // requests that already finished but whose entries were not yet removed.
            it.tryResume(LocationOutcome.Error(LocationError.UNKNOWN, "Location request cancelled"))
        }
        pendingContinuations.clear()

        // Frees the in-progress flag so a new request can start right after pause cleanup.
        locationInProgress.set(false)
        lastLocation = null
    }

    /**
     * Release all resources
     */
    fun release() {
        Log.d("LocationHelper", "Releasing LocationHelper")
        cleanupResources()
        // Cancelling the scope stops coroutines still running in it. Afterwards getLocation
        // launches nothing and the fused client stays null.
        scope.cancel()
        fusedLocationClient = null
    }

    /**
     * Destroy releases everything. Pause only runs cleanupResources, so the scope and fused client
     * survive it and new requests can be made afterwards.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Log.d("LocationHelper", "onDestroy - releasing all resources")
        release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        Log.d("LocationHelper", "onPause - cleaning up")
        // Pausing ends any in-flight request with an UNKNOWN error instead of letting it continue
        // in the background.
        cleanupResources()
    }

    companion object {
        /**
         * Two minutes in milliseconds (120000), the window isBetterLocation uses to call a fix
         * significantly newer or older.
         */
        private const val TWO_MINUTES = 1000 * 60 * 2L
    }
}
