/*
 * Robolectric tests that check the rules beneath the track features, driving the running app
 * through the Ui helper and the shared singletons. The GPX import paths must reject bad input
 * without storing anything. The recorder must drop close fixes and open one segment per resume.
 * The user track store's index must survive a new instance. The built-in tracks folder must be
 * scanned once into info.json and read from there afterwards. Asynchronous results are collected
 * with the await helper, which polls a Future until it holds a value.
 */
package de.velviren.adfckarten

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.Result
import de.ralrolix.androidutilkotlin.TaskProgress
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.tracks.BuiltinTracksFolder
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTracksStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

/** The rules the track jobs rest on: GPX import errors, the recorder's points, the store's index, the folder cache. */
@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    /**
     * Runs after every test, failed ones included, so work a test started is handed to
     * Ui.finishBackgroundWork before the next test begins.
     */
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    /**
     * A getter, not a stored value, so every access reads the application Robolectric set up for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Expected texts are built from the app's resources with their format arguments, so the checks
     * follow the resource strings rather than fixed English.
     */
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun gpxImportErrorsAreShown() {
        // In the app: a file that is no XML.
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.user)
        // The + icon is looked up inside the parent of the My tours label, because the profile
        // page has more than one add_small icon (My markers has one too).
        Ui.tapIcon(activity, R.drawable.add_small, Ui.find(activity.window.decorView, string(R.string.my_tours))!!.parent as View)
        Ui.tap(activity, string(R.string.import_track))
        // The import asks for a file through startActivityForResult; the test takes that intent
        // and answers it with a file: uri, as a picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("notes.gpx", "no xml"))))
        Ui.answer(string(R.string.invalid_track))

        // From another app: a GPX without points, and an intent without a file.
        val empty = file("empty.gpx", "<gpx><metadata><name>Empty</name></metadata><trk><trkseg/></trk></gpx>")
        // The empty GPX is parsed before it is rejected, so the message is waited for; the intent
        // without a file is checked at once below.
        val import = Ui.startApp(Intent(Intent.ACTION_VIEW, Uri.fromFile(empty)).setClass(app, ImportTrackActivity::class.java))
        Ui.waitUntil { string(R.string.invalid_track) in Ui.texts(import) }
        val nothing = Ui.startApp(Intent(Intent.ACTION_SEND).setClass(app, ImportTrackActivity::class.java))
        assertTrue(string(R.string.error_while_loading) in Ui.texts(nothing))
        // None of the three failures may leave an item in the store.
        assertTrue(UserTracksStore.shared().items.isEmpty())
    }

    @Test
    fun recorderKeepsPointsTenMetresApartAndStartsASegmentPerResume() {
        // Both permissions and the hidden power warning let start go straight to recording without
        // the dialogs trackRecording goes through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Settings.shared().doNotShowPowerManagementWarning = true
        val activity = Ui.startApp()
        val recorder = TrackRecorder.shared()
        // The recording starts paused, so fixes before the first resume are not recorded.
        recorder.start(activity)
        Ui.fix(50.1, 8.6)                 // paused: not recorded, but the latest fix
        recorder.pauseOrResume(activity)  // a fix under 10 s old starts the segment
        Ui.fix(50.10004, 8.6)             // 4 m on: left out
        Ui.fix(50.1001, 8.6)              // 11 m on
        recorder.pauseOrResume(activity)
        Ui.fix(50.1003, 8.6)              // paused
        recorder.pauseOrResume(activity)
        Ui.fix(50.1004, 8.6)
        assertEquals(recorder.startDate, recorder.trackInfo().startDate)
        assertTrue(recorder.name!!.startsWith(string(R.string.recorded_track_on, "")))
        val track = recorder.finish()
        // Worked trace, with one degree of latitude about 111.2 km: 50.1 opens segment one;
        // +0.00004 is about 4.4 m and is dropped; 50.1001 is about 11 m on and kept. 50.1003
        // arrives while paused and opens segment two on resume; 50.1004 is 11 m further. That
        // gives [[50.1, 50.1001], [50.1003, 50.1004]].
        assertEquals(listOf(listOf(50.1, 50.1001), listOf(50.1003, 50.1004)), track.segments.map { s -> s.points.map { it.latitude } })

        // An empty recording is finished without asking and not stored.
        Ui.tapIcon(activity, R.drawable.user)
        Ui.tap(activity, string(R.string.create_track))
        // Stop on a recording with no points must end it without the confirmation trackRecording
        // answers, and store nothing.
        Ui.tapIcon(activity, R.drawable.stop)
        assertFalse(recorder.isRecording)
        assertTrue(string(R.string.create_track) in Ui.texts(activity))
        assertTrue(UserTracksStore.shared().items.isEmpty())
    }

    @Test
    fun storeIndexSurvivesARestart() {
        Ui.startApp()
        val store = UserTracksStore.shared()
        // Two points 0.01° of latitude apart, about 1112 m, which is the distance checked against
        // the index below.
        val kept = await(store.addItem(UserTrack(Track("Kept", listOf(Track.Segment(listOf(point(50.0), point(50.01))))), "")))
        val gone = await(store.addItem(UserTrack(Track("Gone", listOf(Track.Segment(listOf(point(50.0))))), "")))
        // saveItem replaces the content under kept.id; the name is set after construction, so the
        // index must take the new name, not the one in the Track.
        await(store.saveItem(kept.id, UserTrack(Track("Kept", listOf(Track.Segment(listOf(point(50.0), point(50.01))))), "Notes").apply { name = "Renamed" }))
        await(store.deleteItem(gone.id))

        // The store of the next start reads the same index.
        val restarted = UserTracksStore()
        assertEquals(listOf(kept.id to "Renamed"), restarted.items.map { it.id to it.name })
        assertEquals(1112.0, restarted.items.single().distanceM!!, 5.0)
        val loaded = await(restarted.load(restarted.items.single()))
        assertEquals("Renamed" to "Notes", loaded.name to loaded.description)
        // The folder beside the one holding kept's active track file must no longer have an entry
        // for the deleted id.
        assertFalse(File(restarted.activeTrackId(kept)).parentFile!!.resolveSibling(gone.id).exists())
    }

    @Test
    fun folderCacheIsWrittenOnFirstScanAndReadAfter() {
        Ui.startApp()
        val folder = File(app.filesDir, "tracks")
        // The renamed file and the upper-case .GPX extension test case handling; broken.gpx holds
        // only an unclosed tag.
        File("stubs/data/content-host/tracks-3.0/ffm-mitte-tracks/tracks").copyRecursively(folder)
        File(folder, "mainuferweg.gpx").renameTo(File(folder, "Mainuferweg.gpx"))
        File("stubs/data/content-host/tracks-3.0/offenbach-tracks/tracks/mainbogen.gpx").copyTo(File(folder, "mainbogen.GPX"))
        File(folder, "broken.gpx").writeText("<gpx>")

        // The scan: GPX files in name order whatever their case, broken ones left out.
        val scanned = load(folder)
        // Ordered ignoring case: "mainbogen" sorts before "mainuferweg" because b < u. A
        // case-sensitive order would put "Mainuferweg" first, since M < m. broken.gpx is missing
        // from the list.
        assertEquals(listOf("Route 3 Offenbacher Mainbogen", "Mainuferweg"), scanned.trackInfos.map { it.name })
        assertEquals(3, scanned.trackInfos[0].trackNumber)
        assertNotNull(scanned.trackInfos[0].logoImage)
        assertEquals("0001_MUW.png" to "MUW", scanned.trackInfos[1].logoImageFilename to scanned.trackInfos[1].krz)
        assertNotNull(scanned.trackInfos[1].logoImage)
        assertNull(scanned.trackInfos[1].trackNumber)

        // Later loads read info.json.
        val info = File(folder, "info.json")
        // The cached name is changed on disk, so seeing it back proves the second load read
        // info.json instead of the GPX files.
        info.writeText(info.readText().replace("\"Mainuferweg\"", "\"Cached name\""))
        val cached = load(folder)
        assertEquals("Cached name", cached.trackInfos[1].name)
        assertEquals(scanned.trackInfos.map { it.distance }, cached.trackInfos.map { it.distance })
        assertNotNull(cached.trackInfos[0].logoImage)

        // A defect info.json is scanned anew.
        info.writeText("{")
        assertEquals("Mainuferweg", load(folder).trackInfos[1].name)
        // Once the defect file has been scanned again, info.json is rewritten with the same two
        // entries.
        assertEquals(2, org.json.JSONArray(info.readText()).length())
    }

    /**
     * Polls until the future has any result, then casts it to Success, so a Failure ends the test
     * with a ClassCastException instead of hanging.
     */
    private fun <T> await(future: Future<T>): T {
        Ui.waitUntil { future.result != null }
        return (future.result as Result.Success<T>).value
    }

    private fun load(folder: File) = await(BuiltinTracksFolder(app, folder, TaskProgress(app)))

    /**
     * Only latitude varies; longitude, elevation and time are fixed, so distances depend on the
     * latitude difference alone.
     */
    private fun point(lat: Double) = Track.Point(lat, 8.0, 100.0, Date())

    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
}
