package de.velviren.adfckarten

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        val intent = System.getProperty("launch.activity")
            ?.let { Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), it) }
        val activity = Ui.startApp(intent)
        printTexts(activity)
        System.getProperty("launch.tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { text ->
            println("--- tap \"$text\"")
            Ui.tap(activity, text)
            printTexts(activity)
        }
        writePng(activity, File(System.getProperty("launch.png") ?: "target/launch.png"))
    }

    private fun printTexts(activity: Activity) {
        println("=== ${activity.javaClass.name}")
        Ui.texts(activity).forEach { println(it) }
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
