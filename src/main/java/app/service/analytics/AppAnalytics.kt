package app.service.analytics

import android.app.Application
import app.AppConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Starts the app's crash and usage reporting when the application is created. UXCam sessions are
 * started separately, after login (UxCamTracker).
 */
class AppAnalytics private constructor() {
    companion object {
        private val instance = AppAnalytics()

        @JvmStatic
        fun getInstance(): AppAnalytics = instance
    }

    /**
     * Crashlytics collects in release builds only. Without the Firebase options (google-services
     * values) Firebase cannot start, and nothing is collected.
     */
    fun initialize(app: Application) {
        if (FirebaseApp.initializeApp(app) == null) return
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!AppConfig.IS_DEBUG)
    }
}
