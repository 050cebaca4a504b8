/*
 * Shows either a create-track button or a TrackRecordingView, depending on whether the shared
 * TrackRecorder is recording. Recorder changes and the initial setup only schedule render through
 * scheduledUpdate. render picks the child and, while recording and not paused, schedules itself
 * again so the recording info keeps refreshing. Call dispose to unregister the observer and stop
 * the scheduler.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.androidutilkotlin.layout.updateContainerView
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.R
import de.velviren.adfckarten.tracks.TrackRecorder

internal class RecordedTrackTachoView(
    context: Context,
    onFinish: (Track) -> Unit
) : FrameLayout(context) {

    private val startTrackButton: Button
    private val recordingInfoView: TrackRecordingView
    private val scheduledUpdate: ThrottledUpdate
    private val observer: TrackRecorder.Observer


    init {
        startTrackButton =
            AppStyle.textButton(context, R.string.create_track) { createTrack() }
        recordingInfoView = TrackRecordingView(context, onFinish)
        scheduledUpdate = ThrottledUpdate(1_000) { render() }

        observer = object : TrackRecorder.Observer {
            override fun recordedTrackChanged() {
                scheduledUpdate.scheduleUpdate()
            }
        }
        TrackRecorder.shared().observers += observer
        // Schedules the first render instead of rendering inside the constructor.
        scheduledUpdate.scheduleUpdate()
    }

    fun dispose() {
        TrackRecorder.shared().observers -= observer
        scheduledUpdate.dispose()
    }

    private fun render() {
        val recorder = TrackRecorder.shared()
        if (recorder.isRecording) {
            updateContainerView(recordingInfoView)
            recordingInfoView.render()
            // While paused, render stops scheduling itself, so the next render comes only from an
            // observer callback.
            if (!recorder.isPaused) {
                scheduledUpdate.scheduleUpdate()
            }
        } else {
            updateContainerView(startTrackButton)
        }
    }

    private fun createTrack() {
        val recorder = TrackRecorder.shared()
        // Only starts the recorder; the view switches to the recording info when render next runs.
        recorder.start(context)
    }
}
