/*
 * Posts a launcher notification whenever the count published by NewMaps.count rises. Construction
 * creates the notification channel on Android O and later, then subscribes to the count. Each
 * update is compared with previousCount, and notify runs only on the first value or an increase,
 * after which the value is stored. On O and later, notify clears notification 1000 before
 * reposting it, and tapping the notification opens HomeActivity.
 */
package de.velviren.adfckarten

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import de.velviren.adfckarten.shop.NewMaps

class NewMapNotifications(ctx: Context) : ContextWrapper(ctx) {

    private val mNotificationManager : NotificationManager? by lazy {
        getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
    }

    /**
     * Last count seen by the listener. It is null until the first update, so the first value
     * always reaches notify: null then 3 notifies, 2 does not, and 5 does.
     */
    var previousCount : Int? = null

    init {
        // Channels exist only from O, and notify also does nothing below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, getString(R.string.new_regions), NotificationManager.IMPORTANCE_HIGH
                ).apply { setShowBadge(true) }
            )
        }

        // Only notify when the number of new maps has grown since the last update
        NewMaps.count.bind(object : (Int) -> Unit {
            override fun invoke(p1: Int) {
                val previous = previousCount
                if (previous == null || p1 > previous) notify(p1)
                previousCount = p1
            }
        })
    }

    fun notify(number: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Cancelling first means a count of 0 leaves no stale notification behind.
            mNotificationManager?.cancel(1000)
            if (number > 0) {
                val notification = Notification.Builder(this, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setContentTitle(getString(R.string.new_regions))
                    .setContentText(getString(R.string.new_regions_description, number))
                    .setSmallIcon(R.drawable.app_icon)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setNumber(number)
                    .setContentIntent(getPendingIntent())
                    .setLocalOnly(true)
                    .build()
                mNotificationManager?.notify(1000, notification)
            }
        }
    }

    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(this, HomeActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            this, 0, intent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_ONE_SHOT
        )
    }

    companion object {
        /**
         * Shared by the channel created in init and every notification built in notify.
         */
        const val CHANNEL_ID = "new-maps"
    }
}
