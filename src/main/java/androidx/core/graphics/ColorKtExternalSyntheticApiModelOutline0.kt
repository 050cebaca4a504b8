/*
 * Sets a Notification's heads-up content view to the given RemoteViews through one static helper.
 */
package androidx.core.graphics

import android.app.Notification
import android.widget.RemoteViews

object ColorKtExternalSyntheticApiModelOutline0 {
    /**
     * Lets Java callers invoke this as a static method on the class.
     */
    @JvmStatic
    fun setHeadsUpContentView(notification: Notification, headsUpContentView: RemoteViews) {
        notification.headsUpContentView = headsUpContentView
    }
}
