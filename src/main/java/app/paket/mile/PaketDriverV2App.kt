/*
 * Application subclass that installs MultiDex before anything else and exposes itself and the last
 * resumed Activity through static companion fields. It starts analytics, then opens and migrates
 * the database only if storage permission is already granted. currentActivity is set on each
 * resume and cleared on destroy only while it still points at that activity.
 */
package app.paket.mile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.multidex.MultiDex
import app.paket.mile.tools.ControllerDb
import app.service.analytics.AppAnalytics
import app.sync.AppTools
import java.util.HashMap

class PaketDriverV2App : Application() {
    companion object {
        /**
         * lateinit with a private setter: it is assigned only in onCreate, and reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance : PaketDriverV2App
            private set
        val globalData: HashMap<String, Any?> = HashMap()
        var currentActivity: Activity? = null

        fun setDebugging(isDebugging: Boolean) {
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // The identity check keeps a newer resumed activity from being cleared when an older
            // one is destroyed after it.
            override fun onActivityDestroyed(activity: Activity) { if (currentActivity === activity) currentActivity = null }
        })
        AppAnalytics.getInstance().initialize(this)

        if (AppTools.hasStoragePermission(this)) {
            ControllerDb.initialize(this)
            ControllerDb.migrateAll()
        } else {
            AppTools.showMessage(this, "Please allow to write external data.")
        }
    }


}
