/*
 * Checks the task helpers: showProgress with its delayed progress dialog and error dialogs,
 * ErrorReporter sending and saving reports, share through a file provider, and ScheduledAsync
 * collapsing queued runs. Results arrive through Future, and setting its result notifies the
 * onSuccess and finally observers. showProgress finds ErrorReporter through ServiceRegistry, so a
 * test that registers one removes it in finally to keep it out of other tests. Work that runs on
 * background threads, such as the report upload and the file written for sharing, is awaited with
 * waitFor or a blocking queue rather than by idling the looper alone.
 */
package de.ralrolix.androidutilkotlin

import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import de.ralrolix.kotlinutil.ServiceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the library without the app's start
class TasksTest {
    @Test
    fun showProgressShowsTheDialogAfter250msUntilTheTaskSucceeds() {
        val activity = startHome()
        // The future stays pending until result is set, which keeps the progress dialog up.
        val future = Future<String>()
        var value: String? = null
        activity.showProgress("Working") { future }.onSuccess { value = it }
        var observedLater: String? = null
        // The inner observer is added only after the result is already set, so it must still
        // receive the value then.
        future.finally { future.onSuccess { observedLater = it } } // observes while being notified
        // At 200 ms the dialog is still held back; by 300 ms the 250 ms delay has passed and the
        // dialog shows.
        idle(200)
        assertFalse(ShadowDialog.getLatestDialog() is ProgressDialog)
        idle(100)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)

        future.result = Result.Success("done")
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("done", value)
        assertEquals("done", observedLater)
    }

    @Test
    fun showProgressFailureShowsAnErrorDialogAndReportsAllButUserMessages() {
        val activity = startHome()
        val reported = mutableListOf<Throwable>()
        // The filter records every error it is asked about and returns false, so nothing is
        // posted; reported therefore lists exactly the errors passed to the reporter.
        ServiceRegistry.register(ErrorReporter(activity, "http://127.0.0.1:9/") { reported += it; false })
        try {
            // A host lookup failure is shown with R.string.server_not_reachable and never reaches
            // the reporter, as the empty list below shows.
            activity.showProgress("Working") { Future<Unit>(UnknownHostException("logger.example")) }
            idle(300)
            var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(activity.getString(R.string.error), dialog.title)
            assertEquals(activity.getString(R.string.server_not_reachable), dialog.message)
            assertFalse(ShadowDialog.getLatestDialog() is ProgressDialog)
            assertEquals(listOf<Throwable>(), reported)

            val error = IllegalStateException("bad")
            activity.showProgress("Working") { Future<Unit>(error) }
            idle(300)
            dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(activity.getString(R.string.error), dialog.title)
            // Other errors show their own message and are passed on to the reporter.
            assertEquals("bad", dialog.message)
            assertEquals(listOf<Throwable>(error), reported)
        } finally {
            ServiceRegistry.remove<ErrorReporter>()
        }
    }

    @Test
    fun errorReporterPostsReportsAndResendsSavedOnesAtTheNextStart() {
        val context = startHome()
        val status = AtomicInteger(500)
        val requests = LinkedBlockingQueue<Triple<String, String?, String>>()
        // Port 0 lets the system pick a free loopback port, which is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/logger") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += Triple(exchange.requestMethod, exchange.requestHeaders.getFirst("group"), body)
            // The status is read at each request, so changing it later switches the server between
            // failing and accepting; -1 sends no body.
            exchange.sendResponseHeaders(status.get(), -1)
            exchange.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/logger?clientId=test"
            val error = RuntimeException("boom").apply {
                stackTrace = arrayOf(
                    StackTraceElement("java.lang.Thread", "run", "Thread.java", 1),
                    StackTraceElement("de.velviren.adfckarten.map.MapView", "draw", "MapView.kt", 42)
                )
            }

            // The server fails: the report is saved.
            ErrorReporter(context, url) { true }.handleError(error)
            // poll blocks for up to 5 s because the upload runs off the test thread.
            val (method, group, report) = requests.poll(5, TimeUnit.SECONDS)!!
            assertEquals("POST", method)
            // The group joins the version and build number with the file and line of the
            // MapView.kt frame, skipping the java.lang.Thread frame before it.
            assertEquals("3.2.2_95/MapView.kt_42", group)
            // The report is plain text: the exception, package, version, device and date lines,
            // then the stack trace with one tab-indented "at" line per frame.
            val lines = report.lines()
            assertEquals("Exception occurred: java.lang.RuntimeException: boom", lines[0])
            assertEquals("App package: de.velviren.adfckarten", lines[1])
            assertEquals("Version: 3.2.2/95", lines[2])
            assertTrue(lines[3].startsWith("OS version: "))
            assertTrue(lines[4].startsWith("Manufacturer/Brand/Model/Product: "))
            assertTrue(lines[5].startsWith("Date: "))
            assertEquals("Stack trace:", lines[6])
            assertTrue("\tat de.velviren.adfckarten.map.MapView.draw(MapView.kt:42)" in lines)
            val dir = File(context.filesDir, "error-reports")
            // The report is saved on a background thread after the failed response, hence the wait
            // for the file.
            val saved = waitFor { dir.listFiles()?.singleOrNull() }
            assertTrue(saved.name.matches(Regex("report_\\d+\\.txt")))
            assertEquals(report, saved.readText())

            // The next start resends it and deletes it once the server takes it.
            status.set(200)
            // Constructing a reporter is enough to resend saved reports, and it sends the saved
            // text unchanged.
            ErrorReporter(context, url) { true }
            assertEquals(report, requests.poll(5, TimeUnit.SECONDS)!!.third)
            // waitFor stops only on a non-null value, so this returns true once the file has been
            // deleted.
            waitFor { if (saved.exists()) null else true }

            // Filtered errors are not sent.
            ErrorReporter(context, url) { false }.handleError(error)
            // A 300 ms poll that returns null shows that nothing was sent.
            assertEquals(null, requests.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun shareWritesTheFileAndOffersItThroughTheFileProvider() {
        val activity = startHome()
        // The lambda writes the file contents into the given stream; the last argument becomes the
        // send intent's text.
        activity.share("Track", "application/gpx+xml", "track.gpx", { it.write("<gpx/>".toByteArray()) }, "See")
        // The file is written off the main thread, so the test polls for the chooser to start.
        val chooser = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.send), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/gpx+xml", send.type)
        assertEquals("Track", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("See", send.getStringExtra(Intent.EXTRA_TEXT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The URI belongs to the file provider's authority, and reading it through the content
        // resolver returns the bytes the lambda wrote.
        assertEquals("de.velviren.adfckarten.provider", uri.authority)
        assertEquals("<gpx/>", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun scheduledAsyncDropsRunsSupersededBeforeTheyStart() {
        val runs = AtomicInteger()
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The block counts its runs, signals that it started and then blocks until released, which
        // keeps the executor busy.
        val scheduled = ScheduledAsync {
            runs.incrementAndGet()
            started.countDown()
            release.await(5, TimeUnit.SECONDS)
        }
        scheduled.scheduleForRunning()
        // Waiting for started makes the next two schedules arrive while the first run is still
        // going.
        started.await(5, TimeUnit.SECONDS)
        // The running one finishes; of the two queued behind it only the last runs.
        scheduled.scheduleForRunning()
        scheduled.scheduleForRunning()
        release.countDown()
        // shutdown lets queued work finish and awaitTermination waits for it, so runs is final
        // when read: the first run plus the last queued one makes 2.
        scheduled.executor.shutdown()
        assertTrue(scheduled.executor.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(2, runs.get())
    }
}
