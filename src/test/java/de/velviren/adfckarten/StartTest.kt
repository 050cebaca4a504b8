/*
 * Robolectric tests of the app's first start. With no map installed, the map screen shows with an
 * overlay over it. The shop listing is fetched from the stub server. Choosing the online map
 * closes the overlay and installs nothing. A second test redirects the data folders so that the
 * storage check at start-up fails, and expects an error dialog. Finishing background work after
 * each test keeps work started by one test from running into the next.
 */
package de.velviren.adfckarten

import android.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    /**
     * The application is looked up on each access because Robolectric creates a new one for every
     * test, so a stored reference would point at an earlier test's app.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startShowsMapScreenWithNoMapsOverlayAndLoadsShopData() {
        val activity = Ui.startApp()
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), app.getString(R.string.no_map_installed_view_title) in texts)
        assertTrue(app.getString(R.string.no_map_installed_view_to_shop) in texts)
        // The map screen's bars are there beneath the overlay.
        assertTrue("© OSM" in texts)

        // The shop data is loaded from the replacement server on resume.
        Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null }
        // The request log keeps entries as method plus URL, so this matches the exact GET of the
        // shop listing.
        assertTrue(StubServer.requests().contains("GET http://content-host.example/maps-3.0.json"))
        val free = app.shopDataLoader.shopDataIfLoaded()!!.mapDescriptions.filter { it.isFree }
        // Map 101 must be among the free maps in the stub listing.
        assertTrue(free.any { it.id == "101" })

        // Choosing the online map removes the overlay's title, and no map becomes installed as a
        // side effect.
        Ui.tap(activity, app.getString(R.string.no_map_installed_view_to_online_map))
        assertFalse(app.getString(R.string.no_map_installed_view_title) in Ui.texts(activity))
        assertTrue(InstalledMaps.shared().maps.isEmpty())
    }

    @Test
    fun storageFolderThatCannotBeMadeShowsErrorDialog() {
        // The data folders point into /proc, where no folder can be made, so the start-up check fails.
        val dirs = listOf(app.getExternalFilesDir(null)!!, app.noBackupFilesDir)
        dirs.forEach { dir ->
            dir.deleteRecursively()
            // Each folder is replaced by a symbolic link to a path under /proc, so creating the
            // folder through it fails.
            Files.createSymbolicLink(dir.toPath(), File("/proc/no-such-folder/x").toPath())
        }
        // onCreate is called again by hand because Robolectric already ran it before the links
        // existed, and the check has to see the broken folders.
        app.onCreate()
        Ui.startApp()
        // The cast throws if the latest dialog is not an AlertDialog, which also fails the test.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.external_storage_not_available), shadowOf(dialog).message)
        // Paths that the app keeps in static fields stay usable for the next test.
        dirs.forEach { it.delete() }
    }
}
