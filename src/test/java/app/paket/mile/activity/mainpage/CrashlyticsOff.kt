package app.paket.mile.activity.mainpage

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Crash reporting off under test: Firebase can't start without the google-services values and the
 * Crashlytics build id that the Gradle plugins generate, so the calls the app makes do nothing.
 */
@Implements(FirebaseCrashlytics::class)
class CrashlyticsOff {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseCrashlytics = ReflectionHelpers.callConstructor(
            FirebaseCrashlytics::class.java,
            ReflectionHelpers.ClassParameter.from(Class.forName("com.google.firebase.crashlytics.internal.common.CrashlyticsCore"), null))
    }

    @Implementation
    fun setUserId(identifier: String) {}

    @Implementation
    fun setCustomKey(key: String, value: String) {}

    @Implementation
    fun log(message: String) {}

    @Implementation
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    @Implementation
    fun recordException(throwable: Throwable) {}
}
