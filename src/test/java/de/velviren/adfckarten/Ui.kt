package de.velviren.adfckarten

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import de.ralrolix.androidutilkotlin.inBackground
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the app in Robolectric as a user does: start, read the screen, tap, wait.
 */
object Ui {
    /** Starts the launcher activity (StubServerListener has started the replacement servers). */
    fun startApp(intent: Intent? = null): Activity {
        val context = RuntimeEnvironment.getApplication()
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // FileProvider keeps the folders of the first test that shared a file in a static cache;
        // each test has folders of its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        return Robolectric.buildActivity(activityClass, launch).setup().get().also { settle() }
    }

    /** Runs the main looper for a while of its clock, so animations and delayed posts end. */
    fun settle(seconds: Long = 2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Lets background work (network, files) finish until the condition holds, running [step] between looks. */
    fun waitUntil(seconds: Long = 30, step: () -> Unit = { settle(1) }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            step()
        }
    }

    /** The texts shown (EditTexts as [text or hint]), in view order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The shown views of this type, in view order (the one on top last). */
    fun <T : View> all(view: View, type: Class<T>): List<T> = when {
        !view.isShown -> emptyList()
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The last shown view with this text: the one on top when pages are stacked. */
    fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun tap(activity: Activity, text: String) {
        val view = find(activity.window.decorView, text) ?: error("no view shows \"$text\": ${texts(activity)}")
        check(view.performClick()) { "\"$text\" is not clickable" }
        settle()
    }

    /** Taps the last shown icon (a button without text) that shows this drawable, within [root]. */
    fun tapIcon(activity: Activity, drawableId: Int, root: View = activity.window.decorView) {
        val icon = (activity.resources.getDrawable(drawableId, null) as BitmapDrawable).bitmap
        fun findIcon(view: View): View? = when {
            !view.isShown -> null
            view is ImageView && (view.drawable?.current as? BitmapDrawable)?.bitmap?.sameAs(icon) == true -> view
            view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { findIcon(view.getChildAt(it)) }
            else -> null
        }
        val view = findIcon(root) ?: error("no icon ${activity.resources.getResourceEntryName(drawableId)} shown")
        check(view.performClick())
        settle()
    }

    /** Waits for a shown dialog with this message and taps one of its buttons. */
    fun answer(message: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && shadowOf(it).message == message }
        runCatching { waitUntil { dialog() != null } }.onFailure {
            error("no dialog says \"$message\", the last says \"${ShadowDialog.getLatestDialog()?.let { shadowOf(it as AlertDialog).message }}\"")
        }
        dialog()!!.getButton(button).performClick()
        settle()
    }

    /** The list row (a direct child of a list) that shows this text. */
    fun row(activity: Activity, text: String): View {
        var row = find(activity.window.decorView, text) ?: error("no row shows \"$text\": ${texts(activity)}")
        while (row.parent !is AdapterView<*>) row = row.parent as View
        return row
    }

    /** Taps or long-presses a list row, as the list does on a touch. */
    fun tapRow(activity: Activity, text: String, long: Boolean = false) {
        val row = row(activity, text)
        val list = row.parent as AdapterView<*>
        val position = list.getPositionForView(row)
        if (long) list.onItemLongClickListener.onItemLongClick(list, row, position, 0)
        else check(list.performItemClick(row, position, 0))
        settle()
    }

    /**
     * Waits until the background work is done: the app runs it on one thread, and a task left
     * waiting for the main looper when a test ends would stall the next test's. Work that the main
     * looper queues meanwhile gets another round.
     */
    fun finishBackgroundWork() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            settle()
            val done = AtomicBoolean(false)
            inBackground { done.set(true) }
            var mainLooperRan = false
            waitUntil(step = { if (!looper.isIdle) mainLooperRan = true.also { looper.idle() } }) { done.get() }
        } while (mainLooperRan || !looper.isIdle)
    }

    /** A GPS fix, newer than the ones before (the location permission is granted before the start). */
    fun fix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 5f
            it.time = System.currentTimeMillis() + ++fixes * 1000
            // The location manager passes a fix on only after the update interval of this clock.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(location)
        settle()
    }
    private var fixes = 0

    /** A one-finger touch event at (x, y), given to the view as the window does. */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        settle(0)
        SystemClock.sleep(20)
    }
    private var downTime = 0L

    /**
     * Presses (x, y) just long enough for a long press, then moves the finger to [to] (a drag) or
     * not, and lifts it. The main looper's clock moves on by half a second only.
     */
    fun longPress(view: View, x: Float, y: Float, to: Pair<Float, Float>? = null) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        to?.let { touch(view, MotionEvent.ACTION_MOVE, it.first, it.second) }
        touch(view, MotionEvent.ACTION_UP, to?.first ?: x, to?.second ?: y)
    }
}
