/*
 * Shows either a create-track button or the recording info row, depending on whether the shared
 * TrackRecorder is recording. Recorder changes only schedule a throttled render. While recording
 * runs unpaused, each render schedules the next one, so the row keeps refreshing. Disposing the
 * Bindings unregisters the observer and stops the throttle.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.androidutilkotlin.layout.updateContainerView
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Disposable
import de.velviren.adfckarten.R

class TrackRecordingRowView(
        context: Context,
        bindings: Bindings,
        onFinishRecording: () -> Unit
) : FrameLayout(context) {

    private val startTrackButton = AppStyle.textButton(context, R.string.create_track) { createTrack() }
    private val recordingInfoView = RecordedTrackRowView(context, onFinishRecording)
    /**
     * Merges bursts of change notifications into one render per throttle interval of 1000.
     */
    private val scheduledUpdate = ThrottledUpdate(1000) { render() }

    private val observer = object : TrackRecorder.Observer {
        override fun recordedTrackChanged() {
            scheduledUpdate.scheduleUpdate()
        }
    }

    init {
        TrackRecorder.shared().observers.add(observer)
        bindings.add(object : Disposable {
            override fun dispose() {
                TrackRecorder.shared().observers.remove(observer)
                scheduledUpdate.dispose()
            }
        })
        // Initial render, since no notification arrives until the recorder changes.
        scheduledUpdate.scheduleUpdate()
    }

    private fun render() {
        val rec = TrackRecorder.shared()
        if (rec.isRecording) {
            updateContainerView(recordingInfoView)
            recordingInfoView.setup(true, rec.isPaused)
            // Re-arms only while points are being taken; a paused recording stays still until the
            // next notification.
            if (!rec.isPaused) {
                scheduledUpdate.scheduleUpdate()
            }
        } else {
            updateContainerView(startTrackButton)
        }
    }

    /**
     * start may ask for permission first; the row switches only when the recorder later notifies.
     */
    private fun createTrack() {
        val recorder = TrackRecorder.shared()
        recorder.start(context)
    }
}
