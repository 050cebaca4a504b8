/*
 * Keeps the app running in the foreground with an ongoing notification and a partial wake lock,
 * controlled by start and stop intents. onStartCommand chooses by intent action: start builds the
 * notification through getNotification, moves the service to the foreground and acquires the lock;
 * stop cancels the notification, releases the lock if held, leaves the foreground and stops
 * itself. Bound clients get a binder that exposes this service instance.
 */
package de.velviren.adfckarten

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager

@Deprecated("Replaced by TrackRecordingForegroundService")
class BackgroundService : Service() {

    // Binder given to clients:
    private val binder = LocationServiceBinder()
    /**
     * The channel is re-created each time a notification is built, and its id must match the one
     * given to Notification.Builder.
     */
    private val notificationChannel =
            NotificationChannel(
                "channel_01", "My Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
    private val notificationId = 1000

    /**
     * Stays null until the first start action and is kept so that the stop action can release the
     * same lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null


    private fun getNotification(): Notification {

        val notificationManager =
            getSystemService(NotificationManager::class.java)
        notificationManager!!.createNotificationChannel(notificationChannel)

        // Only reached after onStartCommand has checked HomeActivity.isInitialized.
        val notificationIntent = HomeActivity.shared.intent
        // Tapping the notification reopens the home activity with its current intent, and
        // FLAG_UPDATE_CURRENT replaces an existing pending intent's extras.
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = Notification.Builder(applicationContext, "channel_01")
            .setSmallIcon(R.drawable.app_icon)
            .setOngoing(true)
            .setContentTitle(getString(R.string.track_recording_running))
            .setContentIntent(pendingIntent)

        return notificationBuilder.build()
    }

    /**
     * Class used for the client Binder.
     */
    inner class LocationServiceBinder : Binder() {
        val service: BackgroundService
            get() = this@BackgroundService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Make sure the main activity was initialized successfully:
        if (intent == null || !HomeActivity.isInitialized) {
            // The system delivers a null intent when it restarts a sticky service, and without an
            // initialized home activity no notification can be built, so nothing happens.
            return START_STICKY
        }
        if (intent.action == ActionStart) {
            val notification = getNotification()

            // The stop action later cancels this same notificationId.
            startForeground(notificationId, notification)

                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ADFCKarten:wakelock")
            wakeLock?.acquire()

        } else if (intent.action == ActionStop) {

            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager!!.cancel(notificationId)

            val lock = wakeLock
            // Guards against a stop arriving before any start, or a second stop after the lock was
            // already released.
            if (lock != null && lock.isHeld) {
                lock.release()
            }

            // Services that were started via `startForeground()` must be stopped manually.
            stopForeground(STOP_FOREGROUND_REMOVE)

            // This stops the service itself.
            stopSelf()
        }
        return START_STICKY
    }

    companion object {
        const val ActionStart = "start"
        const val ActionStop = "stop"
    }
}
