/*
 * Checks the info screen's pages, mail, store link and keep-screen-on switch, and moving the map
 * data to another volume. The top-level helpers are shared with the error-report tests. They
 * install sample map 101, answer the SD-card prompt and pick a target row in the move screen. The
 * shadow adds the second external folder that makes the prompt and the choice of volume appear.
 * Its target folder is global, so each test resets it in @After.
 */
package de.velviren.adfckarten

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.code_track_packages.InstalledCodeTrackPackages
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.TileDiskCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gives the app a second external files folder, as a device with an SD card has (Robolectric's own
 * ContextImpl answers getExternalFilesDirs with the primary folder alone): [dir], or else "sdcard"
 * beside the primary folder in the test's temporary folder.
 */
@Implements(className = "android.app.ContextImpl")
class SecondExternalFilesDir : ShadowContextImpl() {
    companion object {
        var dir: File? = null
    }

    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> {
        val primary = getExternalFilesDir(type)
        // A primary path such as …/external-files/… becomes …/sdcard/…, and it is created so that
        // it counts as an existing volume. A path without that segment is left unchanged, and the
        // second entry then equals the primary one.
        return arrayOf(primary, dir ?: File(primary.path.replace("/external-files/", "/sdcard/")).apply { mkdirs() })
    }
}

/** Places the free map 101 as the installer leaves it: its package's folder as maps/101, registered. */
internal fun installSampleMap() {
    // The folder comes from the stubserver.dir system property; the map's tiles end up under
    // mapsDir/101.
    File(System.getProperty("stubserver.dir"), "data/content-host/maps-3.0/ffm-mitte")
        .copyRecursively(File(InstalledMaps.shared().mapsDir(), "101"))
    InstalledMaps.shared().addInstalledMap("101", 1.0f)
}

/** The SD-card prompt of a start with two external folders and no maps: "choose now" opens the move screen. */
internal fun chooseNowInSdCardPrompt(app: App) {
    // Expects the SD-card prompt to be the most recent dialog; any later dialog would make this
    // cast or the message check fail.
    val prompt = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals(app.getString(R.string.move_map_data_info_short), shadowOf(prompt).message)
    // The positive button is "choose now"; the settle lets the move screen open.
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Ui.settle()
}

/** Selects a volume in the move screen and confirms, as the user does. */
internal fun moveMapDataTo(activity: Activity, dir: File) {
    // The storage rows are listed in the background, so the wait comes before the lookup.
    Ui.waitUntil { Ui.all(activity.window.decorView, StorageRowView::class.java).isNotEmpty() }
    // A row is matched by the folder path it shows.
    val row = Ui.all(activity.window.decorView, StorageRowView::class.java).first { it.nameView.text.toString() == dir.path }
    Ui.find(row, activity.getString(R.string.select))!!.performClick()
    Ui.settle()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Ui.settle()
}

@RunWith(RobolectricTestRunner::class)
class InfoAndMoveTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun defaultSecondFolder() {
        SecondExternalFilesDir.dir = null
        Ui.finishBackgroundWork()
    }

    @Test
    fun infoScreenOpensPagesMailStoreMoveScreenAndKeepsScreenOn() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.info)
        val config = app.config
        // Each info entry is paired with the URL the app's config gives for it.
        for ((title, url) in listOf(R.string.imprint to config.imprintURL, R.string.privacy to config.privacyURL,
                R.string.terms_of_use to config.termsOfUseURL, R.string.help to config.helpURL)) {
            Ui.tap(activity, app.getString(title))
            // The last WebView in the window belongs to the page just opened.
            assertEquals(url, shadowOf(Ui.all(activity.window.decorView, WebView::class.java).last()).lastLoadedUrl)
            // The content host serves the page (a WebView here loads nothing itself).
            assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
            // Going back closes the page so the next entry can be tapped on the info screen.
            activity.onBackPressed()
            Ui.settle()
        }

        Ui.tap(activity, app.getString(R.string.feedback_and_support))
        // nextStartedActivity takes started intents in order, so each one is checked right after
        // its tap.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        // The mail opens as a view intent on a mailto URI that carries a subject.
        assertTrue(mail.dataString!!.startsWith("mailto:feedback@app.example?subject="))
        Ui.tap(activity, app.getString(R.string.rate_app))
        // The store link is a market URI with the app's package id.
        assertEquals("market://details?id=de.velviren.adfckarten", shadowOf(app).nextStartedActivity.dataString)

        // The keep-screen-on switch is the last checkbox on the info screen; it sets both the
        // setting and the window flag.
        Ui.all(activity.window.decorView, CheckBox::class.java).last().performClick()
        assertTrue(Settings(app).keepScreenOnOptionProperty.value)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        Ui.tap(activity, app.getString(R.string.move_map_data))
        // The move entry opens the screen that shows the move explanation.
        assertTrue(app.getString(R.string.move_map_data_info) in Ui.texts(activity))
    }

    @Test
    @Config(shadows = [SecondExternalFilesDir::class])
    fun moveMapDataCopiesMapsToOtherVolumeSwitchesAndRemovesOldFolders() {
        val activity = Ui.startApp()
        installSampleMap()
        // The folder the data lives in before the move, which must be emptied of maps, tile cache
        // and track packages afterwards.
        val oldDir = Settings.shared().mapExternalFilesDir
        // A redeemed track package, placed as its installer leaves it.
        File(System.getProperty("stubserver.dir"), "data/track-packages/TAUNUS7").copyRecursively(File(oldDir, "track-packages/TAUNUS7"))
        // Registered by hand, just as copying the files stands in for the installer.
        InstalledCodeTrackPackages.shared().addPackage(InstalledCodeTrackPackages.Package("TAUNUS7", "Taunus-Touren", "A loop from Bad Homburg"))
        // Index 1 is the second folder that the shadow supplies.
        val sdcard = app.getExternalFilesDirs(null)[1]
        var mapChanged = 0
        // Counts map-change notifications; the move must send exactly one.
        GlobalMapChangedObservable.shared.addObserver { _, _ -> mapChanged++ }

        chooseNowInSdCardPrompt(app)
        moveMapDataTo(activity, sdcard)
        // The move screen closes once the move is done.
        Ui.waitUntil { app.getString(R.string.move_map_data_info) !in Ui.texts(activity) }

        // Compared as canonical files, since the stored folder is the canonical form of the path.
        assertEquals(sdcard.canonicalFile, Settings(app).mapExternalFilesDir)
        assertTrue(File(sdcard, "maps/101/Tiles/13/4293/2773.png").isFile)
        // All three data folders are removed from the old volume.
        assertFalse(File(oldDir, "maps").exists() || File(oldDir, "tileCache").exists() || File(oldDir, "track-packages").exists())
        // The tile disk cache registered in the service registry now writes to the new volume.
        assertEquals(File(sdcard.canonicalFile, "tileCache"), ServiceRegistry.get(TileDiskCache::class).directory)
        assertEquals(1, mapChanged)
        // The installed map still shows: its tiles now come from the new folder.
        val tilePackage = InstalledMaps.shared().tilePackages.single()
        // The installed map's tile package points into the new folder, and a tile from it still
        // loads.
        assertEquals(File(sdcard.canonicalFile, "maps/101/Tiles"), tilePackage.directory)
        assertNotNull(tilePackage.tileDrawable(13, 4293, 2773))
        // The regional-maps layer stays on after the move.
        assertTrue(Settings.shared().geoTiffLayerVisibleProperty.value)
        // The package's page lists its track from the new folder, and the next start keeps the package.
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, app.getString(R.string.tours_from_books_and_maps))
        // The package's row in the list of tours from books and maps opens its page.
        Ui.tapRow(activity, "Taunus-Touren")
        Ui.waitUntil { "Taunus-Runde" in Ui.texts(activity) }
        assertTrue(File(sdcard, "track-packages/TAUNUS7/taunus-runde.gpx").isFile)
        // A fresh InstalledCodeTrackPackages, built as at the next start, still finds the package.
        assertEquals(listOf("TAUNUS7"), InstalledCodeTrackPackages(app).packages.map { it.code })
    }

    @Test
    @Config(shadows = [SecondExternalFilesDir::class])
    fun onlyVolumesWithRoomForTheDataCanBeChosen() {
        // /proc stands for a full volume: it has no free space.
        SecondExternalFilesDir.dir = File("/proc")
        // /proc is the second volume here, and it reports no free space.
        val activity = Ui.startApp()
        chooseNowInSdCardPrompt(app)
        // Three rows appear: the primary folder, the full volume and the internal app storage.
        Ui.waitUntil { Ui.all(activity.window.decorView, StorageRowView::class.java).size == 3 }
        // The primary folder (current), the full volume, the internal app storage.
        val modes = Ui.all(activity.window.decorView, StorageRowView::class.java).map { Ui.texts(it).last() }
        // The last text of each row gives its state: the current one, not enough space, and
        // selectable.
        assertEquals(listOf(R.string.current_selection, R.string.insufficient_space, R.string.select).map(app::getString), modes)
    }
}
