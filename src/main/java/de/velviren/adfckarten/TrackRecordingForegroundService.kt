/*
 * Keeps the app in the foreground while a track is recorded. A "start" intent posts a persistent
 * notification through startForeground, and a "stop" intent removes it and stops the service.
 * Intents are ignored until HomeActivity is initialized, because the notification's tap target
 * comes from it.
 */
package de.velviren.adfckarten

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class TrackRecordingForegroundService : Service() {

	companion object {
		const val NotificationChannelID = "recording_channel"
		const val ActionStart = "start"
		const val ActionStop = "stop"
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// A null intent, or any intent that arrives before HomeActivity is initialized, does
		// nothing.
		if (intent != null && HomeActivity.isInitialized) {
			if (intent.action == ActionStart) {
				start()
			} else if (intent.action == ActionStop) {
				// stopForeground(STOP_FOREGROUND_REMOVE) exists only from API 24. On older
				// versions only stopSelf runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//Removes notification
					stopForeground(STOP_FOREGROUND_REMOVE)
				}
				//Stops service
				stopSelf()
			}
		}

		return super.onStartCommand(intent, flags, startId)
	}

	private fun start() {
		// create notification channel when necessary
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				NotificationChannelID,
				getString(R.string.track_recording_running),
				NotificationManager.IMPORTANCE_HIGH
			)

			getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
				channel
			)
		}

		// Tapping the notification opens HomeActivity's current intent. FLAG_UPDATE_CURRENT
		// refreshes an existing PendingIntent with request code 0.
		val intent = HomeActivity.shared.intent
		val notification = NotificationCompat.Builder(this, NotificationChannelID)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(getString(R.string.track_recording_running)).setContentIntent(
				PendingIntent.getActivity(
					applicationContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
				)
			).build()

		// 1000 is the notification id, which startForeground requires to be nonzero.
		startForeground(1000, notification)
	}

	override fun onBind(intent: Intent?): Nothing? {
		return null
	}
}
