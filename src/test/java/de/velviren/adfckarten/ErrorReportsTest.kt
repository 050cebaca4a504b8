/*
 * Checks the error reporter against the stub server. A failed map move shows an error dialog and
 * posts a report. A report that cannot be posted is stored under files/error-reports and sent at
 * the next start. An UnknownHostException is never posted. After each test the shadow's second
 * folder is reset and background work is finished, so nothing carries over into the next test.
 */
package de.velviren.adfckarten

import android.app.AlertDialog
import de.ralrolix.androidutilkotlin.ErrorReporter
import de.velviren.adfckarten.map.InstalledMaps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

@RunWith(RobolectricTestRunner::class)
class ErrorReportsTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun defaultSecondFolder() {
        // The override lives in a companion object, so it would otherwise stay set for every later
        // test in the process.
        SecondExternalFilesDir.dir = null
        Ui.finishBackgroundWork()
    }

    @Test
    @Config(shadows = [SecondExternalFilesDir::class])
    fun failureOnAScreenIsShownAndReportedToTheLogger() {
        // The second volume's folder is a plain file, so the maps can't be copied there.
        val card = File(app.cacheDir, "card").apply { writeText("") }
        SecondExternalFilesDir.dir = card
        val activity = Ui.startApp()
        installSampleMap()
        val mapsDir = InstalledMaps.shared().mapsDir()
        chooseNowInSdCardPrompt(app)
        moveMapDataTo(activity, card)

        // The report text starts with "Exception occurred: " and names the first file that could
        // not be created under card/maps/.
        Ui.waitUntil { StubServer.loggedReports().any { it.startsWith("Exception occurred: java.io.FileNotFoundException: ${card.path}/maps/") } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's title comes from the error string of the androidutilkotlin library.
        assertEquals(app.getString(de.ralrolix.androidutilkotlin.R.string.error), shadowOf(dialog).title)
        // The maps stay where they were.
        assertEquals(mapsDir.parentFile, Settings(app).mapExternalFilesDir)
        // The tiles of map 101 are still in the old folder.
        assertTrue(File(mapsDir, "101/Tiles").isDirectory)
    }

    @Test
    fun reportThatCannotBePostedIsKeptAndSentAtTheNextStart() {
        val reportsDir = File(app.filesDir, "error-reports")
        // Kept so that later tests can reach the stub server over HTTPS again.
        val trusting = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The logger can't be reached: no server certificate is trusted.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
            // A trust manager that rejects every server certificate makes each HTTPS post fail, as
            // if the device were offline.
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    throw CertificateException("offline")
                }
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }), null)
        }.socketFactory)
        // The finally block restores the socket factory even if the wait times out.
        try {
            ErrorReporter.shared().handleError(IllegalStateException("kept while offline"))
            // The unsent report is kept as exactly one file.
            Ui.waitUntil { reportsDir.list()?.size == 1 }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting)
        }
        assertFalse(StubServer.loggedReports().any { "kept while offline" in it })

        // Running onCreate again stands for the next start: it posts the stored report and then
        // deletes its file.
        app.onCreate()
        Ui.waitUntil { StubServer.loggedReports().any { "kept while offline" in it } }
        Ui.waitUntil { reportsDir.list()!!.isEmpty() }
    }

    @Test
    fun unknownHostIsNotReported() {
        // An unknown host means no network, so this error is dropped rather than reported.
        ErrorReporter.shared().handleError(UnknownHostException("nowhere.example"))
        ErrorReporter.shared().handleError(IllegalStateException("reported after the unknown host"))
        // Reports are sent one after another, in order.
        Ui.waitUntil { StubServer.loggedReports().any { "reported after the unknown host" in it } }
        // Because reports go out in order, once the later one has arrived the earlier one would
        // already have been posted if it had been sent at all.
        assertFalse(StubServer.loggedReports().any { "nowhere.example" in it })
    }
}
