/*
 * Robolectric tests of track packages redeemed by code. Codes are entered in the download page and
 * checked against the stub backend. A valid package is then stored in three places: the
 * installed-packages registry, a JSON entry in the default preferences, and a folder named after
 * the code. The tests cover redeeming from the no-maps overlay, the package list with showing,
 * hiding and deleting tracks, codes that are invalid, coming soon or failing, and a registry
 * loaded from preferences whose folder is missing. The redeem, back and openPackages helpers
 * settle the UI after acting, so the assertions that follow see the result.
 */
package de.velviren.adfckarten

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import de.velviren.adfckarten.code_track_packages.CodeTrackPackageViewController
import de.velviren.adfckarten.code_track_packages.CodeTrackPackagesViewController
import de.velviren.adfckarten.code_track_packages.DownloadTrackPackageWithCodeViewController
import de.velviren.adfckarten.code_track_packages.InstalledCodeTrackPackages
import de.velviren.adfckarten.misc.WebContentViewController
import de.velviren.adfckarten.tracks.BuiltinTrackDetailsViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/**
 * Track packages redeemed by code (stub server codes: TAUNUS7 "Taunus-Touren" with one track,
 * MAIN2024 "Main-Radweg" with two; SOON2025 coming soon; BROKEN3 a backend failure).
 */
@RunWith(RobolectricTestRunner::class)
class TrackPackagesTest {
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun s(id: Int) = app.getString(id)
    private val map get() = HomeActivity.shared.mapViewController
    private val top get() = map.navigationController.topViewController
    /**
     * Read on each access, from the shared configuration's tracks settings.
     */
    private val packagesDir get() = Config.shared.tracks.codeTrackPackagesDir()
    /**
     * The request log entry is this prefix plus the code, trimmed and in capitals.
     */
    private val check = "GET https://api-host.example/backend/adfc_karten_track_packages/checkGPXPackageCode/"

    @Test
    fun codeFromNoMapsOverlayIsCheckedDownloadedRegisteredAndOpened() {
        val activity = Ui.startApp()
        Ui.tap(activity, s(R.string.no_map_installed_view_enter_code))
        assertTrue(top is DownloadTrackPackageWithCodeViewController)
        // An empty field starts nothing.
        val requests = StubServer.requests().size
        // A code of only spaces sends no check request.
        redeem(activity, "  ")
        assertTrue(StubServer.requests().drop(requests).none { it.startsWith(check) })

        Ui.tap(activity, s(R.string.what_content_can_be_downloaded))
        // The help link loads the configured URL into the web page's WebView, which the shadow
        // records as the last URL loaded.
        assertEquals(Config.shared.tracks.codeTrackPackagesHelp1Url, shadowOf((top as WebContentViewController).webView).lastLoadedUrl)
        back()
        Ui.tap(activity, s(R.string.where_find_code))
        assertEquals(Config.shared.tracks.codeTrackPackagesHelp2Url, shadowOf((top as WebContentViewController).webView).lastLoadedUrl)
        back()

        // The request ends in TAUNUS7, so the code is trimmed and upper-cased before it is
        // checked.
        redeem(activity, " taunus7 ")
        Ui.waitUntil { top is CodeTrackPackageViewController }
        assertTrue(StubServer.requests().contains(check + "TAUNUS7"))
        // After a successful redeem, the package appears in the registry, in the preferences and
        // as its GPX file in the code folder.
        assertEquals(listOf("TAUNUS7"), InstalledCodeTrackPackages.shared().packages.map { it.code })
        assertTrue(prefs().contains("TAUNUS7"))
        assertTrue(File(packagesDir, "TAUNUS7/taunus-runde.gpx").isFile)
        Ui.waitUntil { Ui.texts(activity).containsAll(listOf("Taunus-Touren", "A loop from Bad Homburg", "Taunus-Runde")) }
    }

    @Test
    fun packagesListOpensPackageWhoseTracksGoToMapAndShowDetailsAndDeletes() {
        val activity = Ui.startApp()
        openPackages(activity)
        Ui.tap(activity, s(R.string.enter_download_code))
        redeem(activity, "MAIN2024")
        Ui.waitUntil { top is CodeTrackPackageViewController && Ui.find(activity.window.decorView, "Main-Radweg Etappe 1") != null }
        // One back step lands on the package list. So once the package opens, the code entry page
        // is no longer on the stack.
        back()
        assertTrue(top is CodeTrackPackagesViewController)
        Ui.tapRow(activity, "Main-Radweg")
        Ui.waitUntil { top is CodeTrackPackageViewController && Ui.find(activity.window.decorView, "Main-Radweg Etappe 1") != null }

        // Passing the row limits the icon search to that track's row. Going to the track shows it
        // on the map, with the GPX file's absolute path as its id.
        Ui.tapIcon(activity, R.drawable.goto_, Ui.row(activity, "Main-Radweg Etappe 1"))
        Ui.waitUntil { top == map }
        assertEquals(File(packagesDir, "MAIN2024/main-etappe-1.gpx").absolutePath, map.activeTrackInfoProperty.value!!.id)

        openPackages(activity)
        Ui.tapRow(activity, "Main-Radweg")
        Ui.waitUntil { top is CodeTrackPackageViewController && Ui.find(activity.window.decorView, "Etappe 2 Main-Radweg") != null }
        // The shown track's row has a checkmark that hides it.
        Ui.tapIcon(activity, R.drawable.checkmark_small, Ui.row(activity, "Main-Radweg Etappe 1"))
        // A null active track means nothing is shown on the map any more.
        assertEquals(null, map.activeTrackInfoProperty.value)
        Ui.tapRow(activity, "Etappe 2 Main-Radweg")
        Ui.waitUntil { top is BuiltinTrackDetailsViewController }
        back()

        // Deletion asks for confirmation, which is answered with the delete message's button.
        Ui.tapIcon(activity, R.drawable.trash)
        Ui.answer(s(R.string.really_delete_package))
        Ui.waitUntil { !File(packagesDir, "MAIN2024").exists() }
        assertTrue(top is CodeTrackPackagesViewController)
        assertTrue(InstalledCodeTrackPackages.shared().packages.isEmpty())
        // The code is also removed from the stored preferences JSON.
        assertFalse(prefs().contains("MAIN2024"))
        assertFalse("Main-Radweg" in Ui.texts(activity))
    }

    @Test
    fun codeCheckAnswersInvalidComingSoonAndFailureInstallNothing() {
        val activity = Ui.startApp()
        Ui.tap(activity, s(R.string.no_map_installed_view_enter_code))
        // Each message is answered before the next code is entered, and the entry page stays on
        // top throughout.
        redeem(activity, "nope1")
        Ui.answer(s(R.string.invalid_code_entered))
        redeem(activity, "soon2025")
        Ui.answer(s(R.string.this_package_willbe_available_soon))
        redeem(activity, "broken3")
        Ui.answer("Error code 3")
        // Only the failure, not the messages for the user, goes to the error logger.
        Ui.waitUntil { StubServer.loggedReports().any { "Error code 3" in it } }
        assertTrue(StubServer.loggedReports().none { s(R.string.invalid_code_entered) in it || s(R.string.this_package_willbe_available_soon) in it })
        assertTrue(StubServer.requests().containsAll(listOf("NOPE1", "SOON2025", "BROKEN3").map { check + it }))
        assertTrue(top is DownloadTrackPackageWithCodeViewController)
        assertTrue(InstalledCodeTrackPackages.shared().packages.isEmpty())
        // The folder may be absent; if it exists, it must be empty.
        assertFalse(packagesDir.exists() && packagesDir.list()!!.isNotEmpty())
    }

    @Test
    fun registryDropsPackagesWhoseFolderIsMissing() {
        // Only HERE1 gets a folder, while GONE1 has none.
        File(packagesDir, "HERE1").mkdirs()
        // commit writes synchronously, so the instance built next reads the entry.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("installedCodeTrackPackages",
            """[{"code":"GONE1","title":"Gone"},{"code":"HERE1","title":"Here"}]""").commit()
        // A new registry is built instead of the shared one so that it reads these preferences
        // now. GONE1 is dropped and only "Here" remains.
        assertEquals(listOf("Here"), InstalledCodeTrackPackages(app).packages.map { it.title })
    }

    /**
     * An empty default lets contains checks run when the key is missing.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app).getString("installedCodeTrackPackages", "")!!

    private fun openPackages(activity: Activity) {
        // The user icon opens the menu whose entry leads to the package list.
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, s(R.string.tours_from_books_and_maps))
        assertTrue(top is CodeTrackPackagesViewController)
    }

    /** Types the code and taps "Redeem code" (a frame around its button takes the tap). */
    private fun redeem(activity: Activity, code: String) {
        Ui.all(activity.window.decorView, EditText::class.java).last().setText(code)
        (Ui.find(activity.window.decorView, s(R.string.redeem_code))!!.parent as View).performClick()
        // Gives the check request and its answer time to be handled before the caller asserts.
        Ui.settle()
    }

    private fun back() {
        // Goes back through the activity and settles, so the next page is on top when the test
        // reads it.
        HomeActivity.shared.onBackPressed()
        Ui.settle()
    }
}
