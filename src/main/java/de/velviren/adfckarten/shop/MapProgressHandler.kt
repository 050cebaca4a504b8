/*
 * Feeds a generic ProgressHandler's updates for one map into ChangePublisher. The value is turned
 * into a rounded percent, and a change is published only when that percent or the message differs
 * from the shared progress object. Publishing is posted to the main thread, and a canceled or
 * empty progress is sent as null.
 */
package de.velviren.adfckarten.shop

import android.os.Handler
import android.os.Looper
import de.ralrolix.kotlinutil.ProgressHandler
import de.velviren.adfckarten.map.Map
import kotlin.math.roundToInt

class MapProgressHandler(val map: Map) : ProgressHandler {

    override var progressValue: Float? = null
        set(value) {
            field = value
            // A value of 0.4549 becomes 45.49 and rounds to 45; further changes within the same
            // whole percent publish nothing.
            val valuePercent = value?.times(100F)?.roundToInt()
            if (valuePercent != progress.valuePercent) {
                progress.valuePercent = valuePercent
                publish()
            }
        }

    override var message: String? = null
        set(value) {
            field = value
            if (value != progress.message) {
                progress.message = value
                publish()
            }
        }

    /**
     * Taken from the shared progress object, so cancellation is decided by whoever holds that
     * object, not by this handler.
     */
    override val isCanceled: Boolean get() {
        return progress.isCanceled
    }

    val handler = Handler(Looper.getMainLooper())
    val progress = ChangePublisher.shared.newProgress()

    private fun publish() {
        // The posted block reads progress only when it runs, so several quick changes may each
        // publish the latest state.
        handler.post {
            // Null tells subscribers that there is no progress to show for this map.
            if (progress.isCanceled || (progress.message == null && progress.valuePercent == null)) {
                ChangePublisher.shared.publishProgressChanged(map, null)
            } else {
                ChangePublisher.shared.publishProgressChanged(map, progress)
            }
        }
    }
}
