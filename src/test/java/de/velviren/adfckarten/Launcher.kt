/*
 * Runs the app once under Robolectric as a way of looking at it, with no assertions. It starts,
 * waits three seconds, makes the optional taps in order, then writes the PNG and the request log.
 * The PNG and the last printed texts therefore show the state after the last tap.
 */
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
import stubserver.StubServer
import java.io.File

/**
 * Starts an activity in Robolectric the way a launcher does, lets the main looper run, prints the
 * texts on screen, writes a PNG of the window and lists the requests that reached the replacement
 * for the app's servers (stubs/, started by StubServerListener). Run by the README's start commands:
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
        // With no property the intent is null and the app starts with its default activity.
        val intent = System.getProperty("launch.activity")
            ?.let { Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), it) }
        val activity = Ui.startApp(intent)
        // Background work of the start (the shop data, tiles) gets some time to finish.
        val end = System.currentTimeMillis() + 3000
        // The condition depends only on the clock, so this always waits about three seconds.
        Ui.waitUntil { System.currentTimeMillis() > end }
        printTexts(activity)
        // Empty entries are dropped, so "a,,b," taps "a" and then "b".
        System.getProperty("launch.tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { text ->
            println("--- tap \"$text\"")
            Ui.tap(activity, text)
            printTexts(activity)
        }
        writePng(activity, File(System.getProperty("launch.png") ?: "target/launch.png"))
        println("=== requests to the replacement servers")
        StubServer.requests().forEach { println(it) }
    }

    private fun printTexts(activity: Activity) {
        println("=== ${activity.javaClass.name}")
        Ui.texts(activity).forEach { println(it) }
    }

    private fun writePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp
        // configuration.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile is needed because a bare relative name such as "launch.png" has no parent
        // directory.
        file.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $file")
    }
}
