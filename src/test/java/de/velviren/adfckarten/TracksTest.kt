/*
 * End-to-end Robolectric tests of the track features, each starting the app and working through
 * the UI as a user would. They cover built-in tracks of an installed region, reached both from the
 * tracks icon and from the shop. They also cover the profile page, the My tours list with details,
 * rename, share and delete, GPX import inside the app and from other apps, and a full recording
 * through the foreground service. Shared state lives in singletons (the user track store,
 * InstalledMaps, HomeActivity.shared), so helpers prepare it before Ui.startApp. installMap copies
 * stub data into the maps folder and registers the maps, and addTrack fills the store. Checks read
 * the map's active track, the overlays and the texts on screen.
 */
package de.velviren.adfckarten

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.tracks.RecordedTrackDetailViewController
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackView
import de.velviren.adfckarten.tracks.UserTracksStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** The jobs of the tracks issue, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /**
     * Runs after every test so work still running from one test does not spill into the next.
     */
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * The folder of map "101", the same id installMap writes into the installedMaps preference.
     */
    private val mapDir get() = File(InstalledMaps.shared().mapsDir(), "101")
    /**
     * The track the map currently shows; null means none is shown.
     */
    private val activeTrack get() = HomeActivity.shared.mapViewController.activeTrackInfoProperty.value
    private val store get() = UserTracksStore.shared()

    @Test
    fun builtinTracksWithoutMapsOfferTheShop() {
        val activity = Ui.startApp()
        // With no map installed, the online map is chosen first so the main screen can be reached.
        Ui.tap(activity, string(R.string.no_map_installed_view_to_online_map))
        Ui.tapIcon(activity, R.drawable.tracks)
        assertTrue(string(R.string.no_tracks_message) in Ui.texts(activity))
        Ui.tap(activity, string(R.string.show_shop))
        assertFalse(string(R.string.no_tracks_message) in Ui.texts(activity))
        assertTrue(string(R.string.shop) in Ui.texts(activity))
    }

    @Test
    fun builtinTracksOfARegion() {
        installMap()
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.tracks)
        Ui.tap(activity, string(R.string.select_region))
        // The region list opens once the shop data is there, after the loading progress.
        fun regionDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && shadowOf(it).title?.toString() == string(R.string.select_region) }
        Ui.waitUntil { regionDialog() != null }
        shadowOf(regionDialog()!!).clickOnItem(0)
        Ui.waitUntil { "Niddaradweg" in Ui.texts(activity) }
        val texts = Ui.texts(activity)
        // Filtering keeps only the expected texts in screen order: the suggested section with MUW
        // and Mainuferweg, then the signposted one. The failure message lists all texts.
        val order = listOf(string(R.string.suggested_tracks), "MUW", "Mainuferweg", string(R.string.signposted_tracks), "Niddaradweg", "Frankfurt Mitte")
        assertEquals(texts.toString(), order, texts.filter { it in order })
        // Listing a region writes the folder cache for both of its track folders, as
        // folderCacheIsWrittenOnFirstScanAndReadAfter checks for one folder.
        assertTrue(File(mapDir, "tracks/info.json").exists() && File(mapDir, "tracks-signposted/info.json").exists())
        // Both rows show their logo.
        assertEquals(1, logos(Ui.row(activity, "Mainuferweg")).size)
        assertEquals(1, logos(Ui.row(activity, "Niddaradweg")).size)

        // Goto shows the track on the map and returns there.
        Ui.tapIcon(activity, R.drawable.goto_, Ui.row(activity, "Mainuferweg"))
        Ui.waitUntil { activeTrack != null }
        // A built-in track is identified by its GPX file's absolute path, while user tracks use
        // store.activeTrackId.
        assertEquals(File(mapDir, "tracks/mainuferweg.gpx").absolutePath, activeTrack!!.id)
        assertFalse("Niddaradweg" in Ui.texts(activity))
        // trackLine needs exactly one Polyline across the map's FolderOverlays; the point count
        // must match the stub Mainuferweg file.
        assertEquals(17, trackLine().actualPoints.size)

        // The region stays chosen; the checkmark clears the track.
        Ui.tapIcon(activity, R.drawable.tracks)
        Ui.waitUntil { "Mainuferweg" in Ui.texts(activity) }
        // The checkmark marks the active track in its row; tapping it must clear the track from
        // the map.
        Ui.tapIcon(activity, R.drawable.checkmark_small, Ui.row(activity, "Mainuferweg"))
        assertNull(activeTrack)

        // Details: stats, description, elevation profile; share sends the GPX.
        Ui.tapRow(activity, "Niddaradweg")
        Ui.waitUntil { "Signposted route towards the Nidda." in Ui.texts(activity) }
        assertTrue(Ui.texts(activity).any { it.startsWith(string(R.string.distance)) })
        // The logo is looked for in the parent of the description text, so the details page itself
        // must show it.
        val page = Ui.find(activity.window.decorView, "Signposted route towards the Nidda.")!!.parent as View
        assertEquals(1, logos(page).size)
        Ui.tapIcon(activity, R.drawable.share)
        Ui.tap(activity, string(R.string.share_track))
        val sent = sentFile(activity)
        assertTrue(sent.contains("<name>Niddaradweg</name>") && sent.contains("trkpt"))
    }

    @Test
    fun regionTracksFromTheShop() {
        installMap()
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.shop)
        Ui.waitUntil { "To single regions" in Ui.texts(activity) }
        Ui.tap(activity, "To single regions")
        Ui.waitUntil { "Frankfurt Mitte" in Ui.texts(activity) }
        Ui.tapRow(activity, "Frankfurt Mitte")
        Ui.tapIcon(activity, R.drawable.tracks)
        Ui.waitUntil { "Niddaradweg" in Ui.texts(activity) }
        assertEquals(1, logos(Ui.row(activity, "Mainuferweg")).size)
        Ui.tapIcon(activity, R.drawable.goto_, Ui.row(activity, "Niddaradweg"))
        Ui.waitUntil { activeTrack != null }
        // Signposted tracks come from the tracks-signposted folder of the map, not from tracks.
        assertEquals(File(mapDir, "tracks-signposted/niddaradweg.gpx").absolutePath, activeTrack!!.id)
        assertFalse("Niddaradweg" in Ui.texts(activity))
    }

    @Test
    fun profilePageLeadsToToursAndMarkers() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        val texts = Ui.texts(activity)
        listOf(R.string.create_track, R.string.my_tours, R.string.imported_planned_recorded_tours,
            R.string.tours_from_books_and_maps, R.string.my_markers, R.string.set_markers).forEach {
            assertTrue(texts.toString(), string(it) in texts)
        }
        // My tours +: the import menu.
        Ui.tapIcon(activity, R.drawable.add_small, Ui.find(activity.window.decorView, string(R.string.my_tours))!!.parent as View)
        // Cancel closes the import menu so the list entries below can be tapped.
        Ui.tap(activity, string(android.R.string.cancel))
        Ui.tap(activity, string(R.string.imported_planned_recorded_tours))
        assertTrue(string(R.string.recorded_track) in Ui.texts(activity))
        // Back is followed by Ui.settle so the page has closed before the next tap.
        activity.onBackPressed(); Ui.settle()
        Ui.tap(activity, string(R.string.tours_from_books_and_maps))
        // The opened page must show its title a second time beside the profile entry it was opened
        // from.
        assertEquals(2, Ui.texts(activity).count { it == string(R.string.tours_from_books_and_maps) })
        activity.onBackPressed(); Ui.settle()
        // My markers + without a known position tells so.
        Ui.tapIcon(activity, R.drawable.add_small, Ui.find(activity.window.decorView, string(R.string.my_markers))!!.parent as View)
        // No fix has been delivered in this test, so adding a marker reports the unknown position.
        Ui.answer(string(R.string.gps_location_unknown))
        Ui.tap(activity, string(R.string.set_markers))
        assertTrue(string(R.string.markers) in Ui.texts(activity))
    }

    @Test
    fun myToursListDetailsAndDelete() {
        // Added before the app starts; the list must show the newer tour above the older one.
        addTrack("Older tour")
        addTrack("Newer tour")
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.imported_planned_recorded_tours))
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), texts.indexOf("Newer tour") in 0 until texts.indexOf("Older tour"))

        // Goto shows it on the map; the checkmark clears it.
        Ui.tapIcon(activity, R.drawable.goto_, Ui.row(activity, "Older tour"))
        Ui.waitUntil { activeTrack != null }
        // store.items is in the order the tracks were added, so first() is Older tour even though
        // the list shows it second.
        assertEquals(store.activeTrackId(store.items.first()), activeTrack!!.id)
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.imported_planned_recorded_tours))
        Ui.tapIcon(activity, R.drawable.checkmark_small, Ui.row(activity, "Older tour"))
        assertNull(activeTrack)

        // Details: rename and save, share, delete.
        Ui.tapRow(activity, "Older tour")
        Ui.waitUntil { string(R.string.track_details) in Ui.texts(activity) }
        // The elevation profile is taken as the last ImageView inside the single UserTrackView of
        // the details page.
        assertProfileFills(Ui.all(Ui.all(activity.window.decorView, UserTrackView::class.java).single(), ImageView::class.java).last())
        // Name and description are the last two edit fields on screen.
        val (name, description) = fields(activity).takeLast(2)
        name.setText("Renamed tour")
        description.setText("Along the Lahn")
        Ui.tap(activity, string(R.string.save))
        Ui.waitUntil { store.items.first().name == "Renamed tour" }
        assertTrue("Renamed tour" in Ui.texts(activity))
        Ui.tapIcon(activity, R.drawable.share)
        Ui.tap(activity, string(R.string.share_track))
        // The saved description must end up in the shared GPX as its <desc> element.
        assertTrue(sentFile(activity).contains("<desc>Along the Lahn</desc>"))
        Ui.tapIcon(activity, R.drawable.trash)
        Ui.answer(string(R.string.really_delete_track))
        // The store drops the item at once; the page only closes after its files are gone, hence
        // the second wait.
        Ui.waitUntil { store.items.size == 1 }
        // The item leaves the store at once; the page closes once its files are deleted.
        Ui.waitUntil { Ui.all(activity.window.decorView, UserTrackView::class.java).isEmpty() }
        assertFalse("Renamed tour" in Ui.texts(activity))

        // Long-press deletes too; + offers the import.
        Ui.tapRow(activity, "Newer tour", long = true)
        Ui.tap(activity, string(R.string.delete))
        Ui.answer(string(R.string.really_delete_track))
        Ui.waitUntil { store.items.isEmpty() }
        // With the store empty, the list's + must still offer the import.
        Ui.tapIcon(activity, R.drawable.add)
        assertTrue(string(R.string.import_track) in Ui.texts(activity))
    }

    @Test
    fun importInTheApp() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.imported_planned_recorded_tours))
        Ui.tapIcon(activity, R.drawable.add)
        Ui.tap(activity, string(R.string.import_track))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("*/*", picker.intent.type)
        val file = gpxFile("Lahn tour", listOf(50.0 to 8.0, 50.001 to 8.0), listOf(50.002 to 8.0))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The confirmation names the track from the GPX metadata.
        Ui.answer(string(R.string.confirm_import_track, "Lahn tour"))
        Ui.waitUntil { store.items.isNotEmpty() && activeTrack != null }
        Ui.answer(string(R.string.track_successfully_imported))
        assertEquals("Lahn tour", store.items.single().name)
        assertEquals(store.activeTrackId(store.items.single()), activeTrack!!.id)
        // Segments are merged into one track on the map.
        assertEquals(3, activeTrack!!.track.segments.sumOf { it.points.size })
    }

    @Test
    fun importFromAnotherApp() {
        // VIEW with the file as data: Cancel stores nothing.
        val named = gpxFile("Nidda tour", listOf(50.0 to 8.0, 50.001 to 8.0))
        // ImportTrackActivity is started directly with the file as the VIEW intent's data; the
        // title shows once the file has been read.
        val view = Ui.startApp(Intent(Intent.ACTION_VIEW, Uri.fromFile(named)).setClass(app, ImportTrackActivity::class.java))
        Ui.waitUntil { "${string(R.string.track)}: Nidda tour" in Ui.texts(view) }
        Ui.tap(view, string(android.R.string.cancel))
        assertTrue(view.isFinishing)
        assertTrue(store.items.isEmpty())

        // SEND with the file as stream: a track without a name imports as untitled.
        val unnamed = gpxFile(null, listOf(50.0 to 8.0), listOf(50.001 to 8.0))
        // The same activity also accepts SEND, with the file in EXTRA_STREAM.
        val send = Ui.startApp(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(unnamed))
            .setClass(app, ImportTrackActivity::class.java))
        // gpxFile(null, …) writes empty metadata, so the track is shown and stored under the
        // untitled text.
        Ui.waitUntil { "${string(R.string.track)}: ${string(R.string.untitled)}" in Ui.texts(send) }
        Ui.tap(send, string(R.string.import_track))
        Ui.waitUntil { store.items.isNotEmpty() }
        Ui.answer(string(R.string.track_successfully_imported))
        assertTrue(send.isFinishing)
        assertEquals(string(R.string.untitled), store.items.single().name)
    }

    @Test
    fun trackRecording() {
        // Only fine location is granted at first, so starting a recording must ask for background
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.create_track))

        // Background location is asked for, then the power-saving warning shows once.
        Ui.answer(string(R.string.background_location_necessary_message))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The grant is delivered by hand with result 0, which is
        // PackageManager.PERMISSION_GRANTED, as the system would after the dialog.
        activity.onRequestPermissionsResult(2001, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), intArrayOf(0))
        (Ui.find(ShadowDialog.getLatestDialog().window!!.decorView, string(R.string.do_not_show_again)) as CheckBox).performClick()
        // The checkbox is ticked before the negative button, and the setting must keep it.
        Ui.answer(string(R.string.warning_powersaving), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(Settings.shared().doNotShowPowerManagementWarning)
        val recorder = TrackRecorder.shared()
        // Creating a recording leaves it paused until record is tapped.
        assertTrue(recorder.isRecording && recorder.isPaused)

        // Record: the foreground service starts with its notification and fixes become points.
        Ui.tapIcon(activity, R.drawable.record)
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackRecordingForegroundService.ActionStart, start.action)
        // Robolectric only records started services, so the service is built from the captured
        // intent and its start command run by hand.
        val service = Robolectric.buildService(TrackRecordingForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(string(R.string.track_recording_running), shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        // 50.1 to 50.1002 is about 22 m, over the 10 m spacing, so both fixes become points.
        Ui.fix(50.1, 8.6); Ui.fix(50.1002, 8.6)

        // Pause stops the service; resume records on.
        Ui.tapIcon(activity, R.drawable.pause)
        val stop = shadowOf(app).nextStartedService
        assertEquals(TrackRecordingForegroundService.ActionStop, stop.action)
        // The stop intent goes to the same service instance, which must stop itself.
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        Ui.tapIcon(activity, R.drawable.record)
        Ui.fix(50.1004, 8.6)

        // The map draws the recorded track; the tacho shows the recording.
        activity.onBackPressed(); Ui.settle(6)
        // Trace, with a resume starting from the latest fix as in
        // recorderKeepsPointsTenMetresApartAndStartsASegmentPerResume: [50.1, 50.1002] then
        // [50.1002, 50.1004], 4 points in one visible Polyline.
        assertTrue(HomeActivity.shared.mapViewController.mapView.overlays.filterIsInstance<Polyline>().any { it.isVisible && it.actualPoints.size == 4 })
        Ui.tapIcon(activity, R.drawable.tacho)
        assertTrue(string(R.string.track_recording_running) in Ui.texts(activity))

        // The recorded-track page edits name and description live and finishes into the track's details.
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.imported_planned_recorded_tours))
        Ui.tapRow(activity, recorder.name!!)
        // The recorded-track page's profile must fill its column like the saved track's one.
        assertProfileFills((HomeActivity.shared.mapViewController.navigationController.topViewController as RecordedTrackDetailViewController).profileImageView)
        val (name, description) = fields(activity).takeLast(2)
        name.setText("Evening ride")
        description.setText("Along the river")
        // The recorder takes name and description from the fields as they are typed, without a
        // save.
        assertEquals("Evening ride" to "Along the river", recorder.name to recorder.description)
        Ui.tapIcon(activity, R.drawable.stop)
        // A recording with points asks before finishing, unlike the empty one in the rules test.
        Ui.answer(string(R.string.really_finish_recording))
        Ui.waitUntil { store.items.isNotEmpty() && string(R.string.track_details) in Ui.texts(activity) }
        assertFalse(recorder.isRecording)
        assertEquals("Evening ride", store.items.single().name)
        // The recorded-track page has closed; the details page shows the saved track on the map.
        assertEquals(1, Ui.texts(activity).count { it == "[Evening ride]" })
        Ui.tapIcon(activity, R.drawable.goto_)
        Ui.waitUntil { activeTrack != null }
        assertEquals(store.activeTrackId(store.items.single()), activeTrack!!.id)
        // Goto closes the details page as well.
        assertFalse(string(R.string.track_details) in Ui.texts(activity))
    }

    /**
     * Copies the stub region into the maps folder and writes it into the installedMaps preference.
     * A new InstalledMaps is registered only after the write.
     */
    private fun installMap() {
        File("stubs/data/content-host/tracks-3.0/ffm-mitte-tracks").copyRecursively(mapDir)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("installedMaps", """[{"id":"101","version":1.0}]""").commit()
        ServiceRegistry.register(InstalledMaps(app))
    }

    /**
     * Waits for any result, success or not, before returning.
     */
    private fun addTrack(name: String) {
        val future = store.addItem(UserTrack(Track(name, listOf(Track.Segment(listOf(point(50.0, 8.0), point(50.01, 8.0))))), "A tour"))
        Ui.waitUntil { future.result != null }
    }

    private fun point(lat: Double, lon: Double) = Track.Point(lat, lon, 100.0, Date())

    /**
     * Each list of pairs becomes its own trk with one trkseg. A null name writes no <name> element
     * and the file "unnamed.gpx".
     */
    private fun gpxFile(name: String?, vararg segments: List<Pair<Double, Double>>) = File(app.cacheDir, "${name ?: "unnamed"}.gpx").apply {
        writeText("<gpx version=\"1.1\"><metadata>${name?.let { "<name>$it</name>" } ?: ""}</metadata>" +
            segments.joinToString("") { s -> "<trk><trkseg>" + s.joinToString("") { "<trkpt lat=\"${it.first}\" lon=\"${it.second}\"/>" } + "</trkseg></trk>" } + "</gpx>")
    }

    /** Once laid out, an elevation profile is as wide as its column and as tall as its image. */
    private fun assertProfileFills(profile: ImageView) {
        // The width is 0 until layout has run, so the checks wait for it first.
        Ui.waitUntil { profile.width > 0 }
        val column = profile.parent as View
        assertEquals(column.width - column.paddingLeft - column.paddingRight, profile.width)
        assertEquals(profile.drawable.intrinsicHeight, profile.height)
    }

    /**
     * Logos are images with a drawable that are not buttons, so the icon buttons in a row are not
     * counted.
     */
    private fun logos(view: View) = Ui.all(view, ImageView::class.java).filter { it !is ImageButton && it.drawable != null }

    private fun trackLine() = HomeActivity.shared.mapViewController.mapView.overlays
        .filterIsInstance<FolderOverlay>().flatMap { it.items }.filterIsInstance<Polyline>().single()

    private fun fields(activity: Activity) = Ui.all(activity.window.decorView, EditText::class.java)

    /** The text of the file the last share sent through the FileProvider. */
    private fun sentFile(activity: Activity): String {
        // The share goes through a chooser: the started activity carries the SEND intent in
        // EXTRA_INTENT.
        Ui.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must come from the app's own FileProvider, whose authority is the package
        // name plus ".provider".
        assertEquals("${app.packageName}.provider", uri.authority)
        return app.contentResolver.openInputStream(uri)!!.reader().readText()
    }
}
