package de.velviren.adfckarten

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * Starts an activity in Robolectric the way a launcher does, lets the main looper run, prints the
 * texts on screen and writes a PNG of the window. The replacement for the app's servers runs
 * beside it (stubs/). Run by the README's start commands:
 *   -Dlaunch.activity=<class>  the activity (default: the manifest's launcher activity)
 *   -Dlaunch.tap=<text>,...    taps the views showing these texts, one after another
 *   -Dlaunch.png=<file>        where the PNG goes (default: target/launch.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Launcher {
    @Test
    fun launch() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("launch.activity")
            ?.let { Intent(Intent.ACTION_MAIN).setClassName(context, it) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        settle()
        printTexts(activity)
        System.getProperty("launch.tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { text ->
            println("--- tap \"$text\"")
            findByText(activity.window.decorView, text)?.performClick() ?: println("(no view shows \"$text\")")
            settle()
            printTexts(activity)
        }
        writePng(activity, File(System.getProperty("launch.png") ?: "target/launch.png"))
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(activity: Activity) {
        println("=== ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println(it) }
    }

    private fun findByText(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findByText(view.getChildAt(it), text) }
        else -> null
    }

    private fun writePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $file")
    }
}
