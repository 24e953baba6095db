/*
 * Keeps the app running as a sticky foreground service whose notification opens
 * SplashScreenActivity when tapped. Both onCreate and onStartCommand call
 * startForegroundNotification. That method reads a stored user value from PrefsStore and registers
 * a notification channel where the platform supports channels. It then chooses the title and text
 * from that value and the background-location permission, and promotes the service with
 * startForeground. Binding is not offered.
 */
package app.paket.mile.service

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.paket.mile.R
import app.paket.mile.activity.SplashScreenActivity

import app.sync.PrefsStore

class GeneralForegroundService : Service() {

    fun startForegroundNotification() {
        // A blank value means the builder below sets no title or text, so the notification shows
        // only the icon.
        val lastUserEmail = PrefsStore.getString2(
            "SHARED_USER_NAME",
            ""
        )

        // The ID is fixed per package, so every call targets the same channel.
        val channelId = "${this.packageName}_FOREGROUND_SERVICE"
        // This one ID serves as both the notification ID and the PendingIntent request code.
        // Repeated startForeground calls therefore replace the shown notification instead of
        // adding another.
        val foregroundNotificationID = 123222222

        val notificationBuilder: NotificationCompat.Builder

        // Notification channels exist only from API 26. On older versions the channel ID given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName = "${this.applicationInfo.labelRes.let(this::getString)} FOREGROUND SERVICE"
            val notificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // FLAG_IMMUTABLE satisfies the explicit mutability flag that API 31 and later demand for
        // PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            this,
            foregroundNotificationID,
            Intent(this, SplashScreenActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        notificationBuilder = NotificationCompat.Builder(this, channelId)

        notificationBuilder.apply {
            setShowWhen(false)
            setSmallIcon(R.mipmap.ic_launcher)
            setContentIntent(pendingIntent)
            if (lastUserEmail.isNotBlank()) {
                // The location wording needs API 29, where ACCESS_BACKGROUND_LOCATION exists, and
                // a granted permission. Otherwise the generic text gets the stored user value
                // formatted into it.
                if(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(this@GeneralForegroundService, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    setContentTitle(getString(R.string.title_foreground_notif_location))
                    setContentText(getString(R.string.info_foreground_notif_content_text_location))
                } else {
                    setContentTitle(getString(R.string.title_foreground_notif))
                    setContentText(getString(R.string.info_foreground_notif_content_text, lastUserEmail))
                }
            }
        }

        // The three-argument startForeground with a service type exists from API 29. On API 31 and
        // later, a start blocked from the background throws an exception that is caught and
        // ignored.
        Build.VERSION.SDK_INT.also { androidVersion ->
            if (androidVersion >= Build.VERSION_CODES.Q) {
                if(androidVersion >= Build.VERSION_CODES.S) {
                    try {
                        this.startForeground(
                            foregroundNotificationID,
                            notificationBuilder.build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        )
                    } catch (ignored: ForegroundServiceStartNotAllowedException) { }
                } else {
                    this.startForeground(
                        foregroundNotificationID,
                        notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                }
            } else {
                // Before API 29, only the two-argument overload without a type is available.
                this.startForeground(foregroundNotificationID, notificationBuilder.build())
            }
        }
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // On a first start this runs, and then onStartCommand runs it again. The same notification
        // ID makes the second call an update rather than a duplicate.
        this.startForegroundNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startForegroundNotification()

        // START_STICKY has the system recreate the service after killing it, possibly passing a
        // null intent. The intent is not read here.
        return START_STICKY
    }
}
