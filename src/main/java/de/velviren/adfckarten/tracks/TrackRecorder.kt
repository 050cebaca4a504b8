/*
 * Records a GPS track from location updates into a list of segments and notifies observers on each
 * change. A recording begins paused through start, which needs background location permission.
 * Each pauseOrResume call then does one of two things: it closes the points gathered so far into a
 * finished segment and stops the foreground service, or it opens a new segment and starts the
 * service. finish joins the segments into a Track and clears the state, while trackInfo gives a
 * snapshot that includes the still open segment.
 */
package de.velviren.adfckarten.tracks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.widget.CheckBox
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.LocationObservable
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.startActivitySafely
import de.ralrolix.kotlinbase.Observers
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.App
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R
import de.velviren.adfckarten.Settings
import java.util.Date

/**
 * checkIgnoringPowerOptimization only controls whether start may show the battery optimization
 * warning; the shared instance is taken from ServiceRegistry.
 */
class TrackRecorder(
        val checkIgnoringPowerOptimization: Boolean
) {

    companion object {
        fun shared() = ServiceRegistry.get(TrackRecorder::class)
    }

    interface Observer {
        fun recordedTrackChanged()
    }

    val observers = Observers<Observer>()

    /**
     * Observable flag so other code can watch it; only start and finish write it, and isRecording
     * just reads it.
     */
    val isRecordingProperty = Property(false)
    val isRecording: Boolean get() = isRecordingProperty.value
    /**
     * True between start and the first resume, and after every pause; location updates are dropped
     * while it is set.
     */
    var isPaused: Boolean = false
        private set
    /**
     * Setting description or name notifies observers even when the value is unchanged.
     */
    var description = ""
        set(value) {
            field = value
            observers.send { it.recordedTrackChanged() }
        }
    var name: String? = null
        set(value) {
            field = value
            observers.send { it.recordedTrackChanged() }
        }
    var startDate: Date? = null
        private set

    /**
     * Closed segments, one per stretch from a resume to the next pause or finish;
     * currentSegmentPoints holds the open one and is empty while paused.
     */
    private val segments: MutableList<Track.Segment> = mutableListOf()
    private val currentSegmentPoints: MutableList<Track.Point> = mutableListOf()

    /**
     * Registered when the recorder is created; each accepted update becomes a point stamped with
     * the current time, not the time of the fix.
     */
    private val locationObserver: LocationObservable.Observer = App.shared.locationObservable.bind(0) { _ ->
        if (isRecording && !isPaused) {
            Log.i("TrackRecorder", "Location update")
            val loc = App.shared.locationObservable.location
            if (loc != null) {
                val point = Track.Point(loc.latitude, loc.longitude, loc.altitude, Date())
                // Only record a new point once it is at least 10 away from the previous one
                if (currentSegmentPoints.size == 0 || currentSegmentPoints.last().distance(point) >= 10) {
                    currentSegmentPoints += point
                    observers.send { it.recordedTrackChanged() }
                }
            }
        }
    }

    /**
     * Must be called before dropping the recorder, otherwise the location observer stays
     * registered with the app-wide observable.
     */
    fun dispose() {
        App.shared.locationObservable.observers.remove(locationObserver)
    }

    /**
     * The body only runs once the permission callback reports granted; otherwise nothing changes.
     */
    fun start(context: Context) {
        HomeActivity.shared.requestBackgroundLocationPermission { granted ->
            if (granted) {
                // The dialog does not block: the state reset below runs right away whichever
                // button is pressed later, and both buttons store the checkbox state.
                if (checkIgnoringPowerOptimization && !Settings.shared().doNotShowPowerManagementWarning) {
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(context.packageName)) {
                        val dlg = AlertDialog.Builder(context)
                        dlg.setMessage(R.string.warning_powersaving)
                        val cbView = CheckBox(context)
                        cbView.setText(R.string.do_not_show_again)
                        val wView = cbView.wrapped()
                        wView.setPadding(context.px(16f), context.px(16f), context.px(0f), context.px(0f))
                        dlg.setView(wView)
                        dlg.setPositiveButton(R.string.show_settings) { _, _ ->
                            context.startActivitySafely(Intent("android.settings.SETTINGS"))
                            Settings.shared().doNotShowPowerManagementWarning = cbView.isChecked
                        }
                        dlg.setNegativeButton(R.string.ignore) { _, _ ->
                            Settings.shared().doNotShowPowerManagementWarning = cbView.isChecked
                        }
                        dlg.show()
                    }
                }
                // Discards any unfinished recording and begins paused, so no points are taken
                // until pauseOrResume is called; startDate is not reset here.
                segments.clear()
                currentSegmentPoints.clear()
                description = ""
                name = null
                isRecordingProperty.value = true
                isPaused = true
                observers.send { it.recordedTrackChanged() }
            }
        }
    }

    /**
     * Ignored when not recording. Pausing moves only a non-empty open segment into segments, so a
     * stretch without points leaves no empty segment.
     */
    fun pauseOrResume(context: Context) {
        if (!isRecording) return
        if (!isPaused) {
            if (currentSegmentPoints.size > 0) {
                segments += Track.Segment(currentSegmentPoints.toList())
                currentSegmentPoints.clear()
            }
            isPaused = true
            HomeActivity.shared.stopTrackRecordingForegroundService()
        } else {
            // Only the first resume after startDate was cleared sets it; later resumes keep it, so
            // it marks when recording first ran.
            val startDate = startDate ?: Date()
            this.startDate = startDate
            // Seeds the new segment with the last known fix if it is under 10000 ms old: a fix
            // from 4000 ms ago is used, one from 12000 ms ago is not, and the segment waits for
            // the next update.
            App.shared.locationObservable.location?.let { loc ->
                if (System.currentTimeMillis() - loc.time < 10000)
                    currentSegmentPoints += Track.Point(loc.latitude, loc.longitude, loc.altitude, Date())
            }
            isPaused = false
            // Names the track on the first resume from the start date and time; a name already set
            // is kept.
            name = name ?: context.getString(R.string.recorded_track_on, SimpleFormatting.dateFormat.format(startDate) + ", " + SimpleFormatting.timeFormat.format(startDate))
            HomeActivity.shared.startTrackRecordingForegroundService()
        }
        observers.send { it.recordedTrackChanged() }
    }

    /**
     * Throws IllegalStateException when not recording. The service is only stopped while unpaused,
     * because pausing already stopped it.
     */
    fun finish(): Track {
        if (!isRecording) throw IllegalStateException()
        if (!isPaused) HomeActivity.shared.stopTrackRecordingForegroundService()
        isRecordingProperty.value = false
        isPaused = false
        startDate = null
        if (currentSegmentPoints.size > 0) {
            segments += Track.Segment(currentSegmentPoints.toList())
            currentSegmentPoints.clear()
        }
        observers.send { it.recordedTrackChanged() }
        // Built from copies, then segments is emptied so the next recording begins clean.
        val track = Track(name, segments.toList())
        segments.clear()
        return track
    }

    /**
     * Snapshot for display; name falls back to an empty string and the track includes the open
     * segment.
     */
    fun trackInfo() = TrackInfo(
            name = name ?: "",
            description = description,
            track = currentTrack(),
            isRecording = isRecording,
            recordingStartDate = startDate
    )

    /**
     * True until the first point is recorded after start, and again after finish.
     */
    fun isEmpty() = segments.isEmpty() && currentSegmentPoints.isEmpty()

    /**
     * Builds a fresh list so the returned Track is unaffected by later recording; the open segment
     * is added as the last segment.
     */
    private fun currentTrack(): Track {
        val segments = mutableListOf<Track.Segment>()
        segments += this.segments
        if (currentSegmentPoints.size > 0) {
            segments += Track.Segment(currentSegmentPoints.toList())
        }
        return Track(name ?: "", segments)
    }
}

/**
 * Distance from latitude and longitude only; a null from gives 0.0.
 */
private fun Track.Point.distance(from: Track.Point?) = if (from == null) 0.0 else GeoLocations.distance(latitude, longitude, from.latitude, from.longitude, 0.0, 0.0)
