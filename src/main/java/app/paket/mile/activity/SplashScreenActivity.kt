/*
 * On resume, the screen checks that location is not mocked and is switched on, sending the user to
 * the system location settings if it is off. It then runs the Play Services check through AppTools
 * twice before asking Dexter for the runtime permissions, with this activity as the listener. When
 * every permission is granted, it initialises ControllerDb and fetches the FCM token, storing a
 * changed token and creating a notification channel. It then opens TaskListActivity, either at
 * once or after SPLASH_DELAY or a tap on skip. Before any of this, onCreate installs the security
 * provider, builds the shared networking client and resets the force-logout flag. Any denial shows
 * a permission dialog instead.
 */
package app.paket.mile.activity

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import app.AppConfig
import app.paket.mile.R
import app.paket.mile.activity.mainpage.TaskListActivity
import app.paket.mile.base.BaseProgressActivity
import f.a.a.d.auth.ResponseCallback
import app.callback.SuccessCallback
import app.sync.DialogHelper
import app.sync.PrefsStore
import app.sync.AppTools
import app.sync.AppGlobals
import app.paket.mile.tools.ControllerDb
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.androidnetworking.AndroidNetworking
import com.google.android.gms.common.GooglePlayServicesUtil
import io.paperdb.PaperDbException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Entry screen. Requests runtime permissions via [MultiplePermissionsListener],
 * then moves to [TaskListActivity]. On a permission denial it surfaces a dialog
 * explaining what is needed.
 */
class SplashScreenActivity : BaseProgressActivity(), MultiplePermissionsListener {

    override fun getRootView(): View? = null

    /** FCM-token callback retaining the previously stored token for change detection. */
    private inner class FcmTokenCallback(
        private val savedToken: String?,
        private val activity: SplashScreenActivity
    ) : ResponseCallback {

        /**
         * A token is stored only when it is non-empty and differs from the saved one, so the
         * channel is created only on a token change. An unchanged, null or empty token leaves both
         * the store and the channels untouched.
         */
        override fun onSuccess(data: String?) {
            if (data != savedToken && !data.isNullOrEmpty()) {
                PrefsStore.putString("SHARED_FCM_TOKEN", data)
                createNotificationChannel()
            }
        }

        /**
         * Failure only shows a toast. Navigation does not depend on this callback, because
         * proceedAfterSplash runs right after fetchFcmToken returns.
         */
        override fun onError(errorCode: Exception?) {
            Toast.makeText(
                activity.applicationContext,
                activity.getString(R.string.message_get_fcm_token_failure),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** Fetches the FCM registration token, comparing it against the one previously stored. */
    private fun fetchFcmToken() {
        // The saved token goes into the callback so onSuccess can compare the freshly fetched
        // token against it.
        val savedToken = PrefsStore.getString("SHARED_FCM_TOKEN", "")
        AppTools.fetchFcmToken(this@SplashScreenActivity, FcmTokenCallback(savedToken, this))
    }

    /** Repeats the [AppTools.checkPlayServices] check, then requests the runtime permissions. */
    private fun checkLocationServices() {
        AppTools.checkPlayServices(this, object : SuccessCallback {
            override fun onSuccess() {
                requestAppPermissions()
            }
        })
    }

    private fun requestAppPermissions() {
        // Below API 31, seven permissions are requested. From 31 upward, BLUETOOTH_CONNECT,
        // BLUETOOTH_SCAN and FOREGROUND_SERVICE are appended. Either way, Dexter reports to
        // onPermissionsChecked or onPermissionRationaleShouldBeShown on this activity.
        if (android.os.Build.VERSION.SDK_INT < 31) {
            Dexter.withActivity(this)
                .withPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.NFC,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                )
                .withListener(this)
                .check()
        } else {
            Dexter.withActivity(this)
                .withPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.NFC,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.FOREGROUND_SERVICE
                )
                .withListener(this)
                .check()
        }
    }

    // ==== lifecycle =========================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // The security provider and AndroidNetworking are set up before anything else, so later
        // network calls use the configured client.
        setupServices()

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // The device's ANDROID_ID is passed to AppGlobals.ignoreUrl on every create.
        AppGlobals.ignoreUrl(androidId)

        //reset flag
        try {
            // The flag is cleared on every create. A PaperDbException is swallowed so that startup
            // continues.
            ControllerDb.writeValue(false, "SHARED_FORCE_LOGOUT_BAD_DATA")
        } catch (e: PaperDbException) {
        }
    }

    private fun setupServices() {
        Log.e("SecurityException", "create organization activity")
        try {
            // A repairable failure passes its status code to GooglePlayServicesUtil. An unavailable Play Services
            // is only logged. Either way setup continues to the client below.
            ProviderInstaller.installIfNeeded(this)
            Log.e("SecurityException", "install if needed")
        } catch (e: GooglePlayServicesRepairableException) {
            Log.e("SecurityException", "install if needed exception")
            GooglePlayServicesUtil.showErrorDialogFragment(e.connectionStatusCode, this, 0)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Log.e("SecurityException", "Google Play Services not available.")
        }

        // The same 300-second value goes to each of the three setters before the client is built
        // and passed to AndroidNetworking.initialize.
        val httpClientOkHttp = OkHttpClient().newBuilder()
        httpClientOkHttp.connectTimeout(300, TimeUnit.SECONDS)
        httpClientOkHttp.readTimeout(300, TimeUnit.SECONDS)
        httpClientOkHttp.writeTimeout(300, TimeUnit.SECONDS)
        val client = httpClientOkHttp.build()
        AndroidNetworking.initialize(applicationContext, client)
        // Request logging is switched on only when AppConfig.IS_DEBUG is set.
        if (AppConfig.IS_DEBUG) {
            AndroidNetworking.enableLogging()
        }
    }

    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
        showPermissionRationale()
        // The rationale dialog is shown, and the request still continues so the system prompt
        // appears. If neither continuing nor cancelling were called, Dexter would leave the
        // request pending.
        token.continuePermissionRequest()
    }

    /**
     * A null report is treated the same as a denial. ControllerDb.initialize runs before the token fetch
     * and before leaving this screen.
     */
    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        if (report != null && report.areAllPermissionsGranted()) {
            ControllerDb.initialize(this)
            fetchFcmToken()
            // Navigation is started in the same call as the token fetch and does not wait for its
            // result.
            proceedAfterSplash()
        } else {
            showPermissionRationale()
        }
    }

    private fun proceedAfterSplash() {
        // With a positive SPLASH_DELAY, the skip button or the end of the delay leads to
        // TaskListActivity.
        if (AppConfig.SPLASH_DELAY > 0) {
            // The skip button is visible only in delay mode. The timer and the button below race
            // to open TaskListActivity.
            findViewById<Button>(R.id.btnSkip).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnSkip).setOnClickListener {
                AppTools.noOp()
                val intent = Intent(this, TaskListActivity::class.java)
                // The extra tells TaskListActivity that it was launched from this screen.
                intent.putExtra("EXTRA_FROM_SPLASH", true)
                startActivity(intent)
                finish()
            }
            findViewById<Button>(R.id.btnSkip).postDelayed({
                // With SPLASH_DELAY 2000, the runnable fires after 2 s. If skip was tapped
                // earlier, finish() has already run, so isFinishing is true and no second
                // TaskListActivity is started.
                if (!isFinishing) {
                    AppTools.noOp()
                    val intent = Intent(this, TaskListActivity::class.java)
                    intent.putExtra("EXTRA_FROM_SPLASH", true)
                    startActivity(intent)
                    finish()
                }
            }, AppConfig.SPLASH_DELAY.toLong())
        } else {
            // A SPLASH_DELAY of zero or below skips the button and navigates immediately.
            AppTools.noOp()
            val intent = Intent(this, TaskListActivity::class.java)
            intent.putExtra("EXTRA_FROM_SPLASH", true)
            startActivity(intent)
            finish()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The app label joined with a string resource serves as the channel id, and "Task
            // Assigned" is the user-visible name. Re-creating a channel with an existing id does
            // not add a second one.
            val name = getString(applicationContext.applicationInfo.labelRes) + " " + getString(R.string.value_channel_id_task_assigned)
            // Create the channel for the notification
            val mChannel =
                NotificationChannel(name, "Task Assigned", NotificationManager.IMPORTANCE_HIGH)
            // Set the Notification Channel for the Notification Manager.
            notificationManager.createNotificationChannel(mChannel)
            Notification.Builder(applicationContext, name)
        }
    }

    private fun showPermissionRationale() {
        val titleDialog = getString(R.string.label_title_dialog_permission_camera_and_location)
        val messageDialog = getString(R.string.label_message_dialog_permission_camera_and_location)
        // Both the grant path's failure branch and the rationale callback end here, so a denied or
        // missing permission always lands on this dialog.
        DialogHelper.createPermissionDialog(titleDialog, messageDialog, packageName, this)
    }

    override fun onResume() {
        super.onResume()
        // The permission request starts only from here, and only when isLocationMocked returns
        // false. Coming back from location settings calls onResume again, so the check repeats.
        if (!AppTools.isLocationMocked(null, this, true)) {
            if (!AppTools.isLocationEnabled(this)) {
                val title = getString(R.string.label_title_dialog_enable_gps)
                val message = getString(R.string.label_message_dialog_enable_gps)
                try {
                    // The dialog's button opens the location settings. If the window token is no
                    // longer valid, the settings screen is opened directly instead.
                    DialogHelper.createAlertDialog(
                        title,
                        message,
                        this,
                        DialogInterface.OnClickListener { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                        true
                    )
                } catch (ex: WindowManager.BadTokenException) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            } else {
                // This check succeeds into checkLocationServices, which runs checkPlayServices
                // once more before the permission request.
                AppTools.checkPlayServices(this, object : SuccessCallback {
                    override fun onSuccess() {
                        checkLocationServices()
                    }
                })
            }
        }
    }
}
