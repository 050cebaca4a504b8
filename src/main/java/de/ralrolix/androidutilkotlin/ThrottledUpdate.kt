/*
 * Runs doUpdate on the main looper no more than once per delayMS when triggered through
 * scheduleUpdate. Calls that arrive while an update is pending are merged into that one post.
 * isScheduled is cleared and the timestamp is recorded only when the update actually runs.
 * updateNow cancels any pending post and runs the update at once on the calling thread. dispose
 * stops every later update, including posts already queued.
 */
package de.ralrolix.androidutilkotlin

import android.os.Handler
import android.os.Looper
import android.util.Log

class ThrottledUpdate(val delayMS: Long, val doUpdate: () -> Unit) {

    var debug: Boolean = false
    private var isScheduled: Boolean = false
    private var isDisposed: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    private val updateCallback = Runnable { update() }

    private var lastUpdateTimestamp: Long? = null

    fun scheduleUpdate() {
        if (isDisposed)
            return

        if (isScheduled)
            return

        isScheduled = true

        // With no earlier update the delay is 0. With delayMS 500 and the last update 200 ms ago,
        // the delay is 300. If 600 ms have passed it is -100, which posts immediately.
        val delay = lastUpdateTimestamp?.let { delayMS - (System.currentTimeMillis() - it) } ?: 0L

        if (debug)
            Log.i(javaClass.name, "Schedule update ${if (delay<=0) "immediately" else "in ${delay}ms"}")

        handler.removeCallbacks(updateCallback)
        if (delay<=0) {
            handler.post(updateCallback)
        } else {
            handler.postDelayed(updateCallback, delay)
        }
    }

    fun updateNow() {
        if (isDisposed)
            return

        handler.removeCallbacks(updateCallback)
        update()
    }

    private fun update() {
        if (isDisposed)
            return

        if (debug)
            Log.i(javaClass.name, "Do update")

        isScheduled = false
        lastUpdateTimestamp = System.currentTimeMillis()
        doUpdate()
    }

    fun dispose() {
        isDisposed = true
    }
}
