/*
 * Keeps this row in step with the shared TrackRecorder. Recorder events never render directly;
 * they only schedule a throttled render, and render swaps in either the button or the recording
 * info. While recording and not paused, render schedules itself again so the info keeps
 * refreshing. Owners must call dispose to detach the observer and stop the throttle.
 */
package de.velviren.adfckarten

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.androidutilkotlin.layout.updateContainerView
import de.velviren.adfckarten.tracks.RecordedTrackRowView
import de.velviren.adfckarten.tracks.TrackRecorder

// When recording, the row displays currently recorded track.
// When not recording, the row displays button for starting recording.
private class TrackRecordingRowView(context: Context, onFinishRecording: () -> Unit): FrameLayout(context) {
	private val startTrackButton: Button
	private val recordingInfoView: RecordedTrackRowView
	private val scheduledUpdate: ThrottledUpdate
	private val observer: TrackRecorder.Observer

	init {
		startTrackButton = AppStyle.textButton(context, R.string.create_track) { this.createTrack() }
		recordingInfoView = RecordedTrackRowView(context, onFinishRecording)

		scheduledUpdate = ThrottledUpdate(1000L) { this.render() }
		observer = object: TrackRecorder.Observer {
			override fun recordedTrackChanged() {
				scheduledUpdate.scheduleUpdate()
			}
		}

		TrackRecorder.shared().observers.add(observer)
		// First render, so the row shows a child before any recorder event arrives.
		scheduledUpdate.scheduleUpdate()
	}

	fun dispose() {
		TrackRecorder.shared().observers.remove(observer)
		scheduledUpdate.dispose()
	}

	private fun render() {
		val recorder = TrackRecorder.shared()

		if (recorder.isRecording) {
			updateContainerView(recordingInfoView)
			recordingInfoView.setup(true, recorder.isPaused)
			if (!recorder.isPaused) {
				// A paused recording ends this self-rescheduling loop until the next recorder
				// event.
				scheduledUpdate.scheduleUpdate()
			}
		}
		else {
			updateContainerView(startTrackButton)
		}
	}

	private fun createTrack() {
		val recorder = TrackRecorder.shared()
		recorder.start(context)
	}
}
