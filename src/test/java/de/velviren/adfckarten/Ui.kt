package de.velviren.adfckarten

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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
        return Robolectric.buildActivity(activityClass, launch).setup().get().also { settle() }
    }

    /** Runs the main looper for a while of its clock, so animations and delayed posts end. */
    fun settle(seconds: Long = 2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Lets background work (network, files) finish until the condition holds. */
    fun waitUntil(seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            settle(1)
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
}
