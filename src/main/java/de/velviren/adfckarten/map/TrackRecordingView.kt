/*
 * Shows a row for the shared track recorder: status text and track properties on the left, and
 * record, pause and stop buttons on the right. render reads the recorder's recording and paused
 * flags to choose which buttons are visible, and fills in the two texts. The button handlers act
 * on the recorder but do not call render, so the owner must call render again to show the new
 * state. Finishing a non-empty recording first asks for confirmation and then passes the finished
 * track to onFinish.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.tracks.TrackRecorder
import de.velviren.adfckarten.tracks.TrackUtil

/**
 * onFinish receives the track only when a non-empty recording is finished after confirmation.
 */
internal class TrackRecordingView(context: Context, val onFinish: (Track) -> Unit) : RowView(context) {

  private val startOrResumeButton: ImageButton = AppViews.iconActionButton(context, R.drawable.record, AppViews.trackRecordColor) { startOrResume() }

  private val pauseButton: ImageButton = AppViews.iconActionButton(context, R.drawable.pause, AppViews.trackPauseColor) { pause() }

  private val finishButton: ImageButton = AppViews.iconActionButton(context, R.drawable.stop, AppViews.trackFinishColor) { finish() }

  private val statusView: TextView = AppStyle.smallContentTextView(context, "")

  private val propertiesView: TextView = AppStyle.smallContentTextView(context, "")

  private val trackRecorder = TrackRecorder.shared()

  init {
    spacingDp = AppStyle.config.mediumSpaceDp
    val left = ColumnView(context).apply {
      setPaddingDp(
        AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp
      )
      add(statusView, horizontalAlignment = HorizontalAlignment.Fill)
      add(propertiesView, horizontalAlignment = HorizontalAlignment.Fill)
    }
    add(left, VerticalAlignment.Top, 1f)
    val right = ColumnView(context).apply {
      spacingDp = AppStyle.config.largeSpaceDp
      setPaddingDp(
        AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp, AppStyle.config.mediumSpaceDp
      )
      add(startOrResumeButton, HorizontalAlignment.Right)
      add(pauseButton, HorizontalAlignment.Right)
      add(finishButton, HorizontalAlignment.Right)
    }
    add(right, VerticalAlignment.Top)
  }

  fun render() {
    val recording = trackRecorder.isRecording
    val paused = trackRecorder.isPaused
    // Example: recording and paused shows only resume and stop; recording and running shows only
    // pause and stop; not recording hides all three buttons.
    startOrResumeButton.setVisibleOrGone(recording && paused)
    pauseButton.setVisibleOrGone(recording && !paused)
    finishButton.setVisibleOrGone(recording)

    statusView.text = TrackUtil.recordingStatusText(context, trackRecorder)
    statusView.setTextColor(TrackUtil.recordingStatusColor(trackRecorder))

    propertiesView.text = TrackUtil.trackRecordingPropertiesDescription(context, trackRecorder.trackInfo())
  }

  /**
   * Resume and pause both call the same toggle on the recorder; render's visibility rules make
   * sure only the button that fits the current state is shown.
   */
  private fun startOrResume() {
    trackRecorder.pauseOrResume(context)
  }

  private fun pause() {
    trackRecorder.pauseOrResume(context)
  }

  private fun finish() {
    // An empty recording is finished without asking, and its result is not passed to onFinish.
    if (TrackRecorder.shared().isEmpty()) {
      // cancel
      TrackRecorder.shared().finish()
    }
    else {
      context.confirm(R.string.really_finish_recording) {
        // The recorder is finished only inside the confirm callback, so declining leaves the
        // recording running.
        trackRecorder.finish().let(onFinish)
      }
    }
  }

}
