/*
 * Shows the recording in progress as a list row: name and status stacked on the left, then start,
 * pause and finish buttons. Nothing refreshes itself; the owner calls setup with the recording and
 * pause flags, while name and status text are read from the shared recorder. Finishing is handed
 * to the owner's onFinishRecording callback.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

class RecordedTrackRowView(context: Context, val onFinishRecording: () -> Unit) : RowView(context) {

    val nameView: TextView
    val statusView: TextView
    val startOrResumeButton: ImageButton
    val pauseButton: ImageButton
    val finishButton: ImageButton

    private val trackRecorder = TrackRecorder.shared()

    init {
        nameView = AppStyle.listItemTitleView(context, "")
        statusView = AppStyle.listItemDescriptionView(context, "")
        startOrResumeButton = AppViews.iconActionButton(context, R.drawable.record, AppViews.trackRecordColor) { this.startOrResume() }
        pauseButton = AppViews.iconActionButton(context, R.drawable.pause, AppViews.trackPauseColor) { this.pause() }
        finishButton = AppViews.iconActionButton(context, R.drawable.stop, AppViews.trackFinishColor) { this.finish() }
        this.spacingDp = AppStyle.config.largeSpaceDp
        setPaddingDp(AppStyle.config.pageMarginDp, AppStyle.config.smallSpaceDp,
                     AppStyle.config.pageMarginDp, AppStyle.config.smallSpaceDp)
        add(ColumnView(context).apply {
            spacingDp = AppStyle.config.smallSpaceDp
            add(nameView, HorizontalAlignment.Fill)
            add(statusView, HorizontalAlignment.Fill)
        }, VerticalAlignment.Center, 1f)
        add(startOrResumeButton, VerticalAlignment.Center)
        add(pauseButton, VerticalAlignment.Center)
        add(finishButton, VerticalAlignment.Center)
    }

    /**
     * Button visibility follows the passed flags, not the recorder, so callers must pass the
     * recorder's current state; example: true, true shows start and finish, while false for
     * recording hides all three.
     */
    fun setup(isRecording: Boolean, isPaused: Boolean) {
        // Falls back to the localized default title while the recorder has no name.
        nameView.text = trackRecorder.name ?: context.getString(R.string.recorded_track)
        statusView.text = TrackUtil.recordingStatusText(context, trackRecorder)
        statusView.setTextColor(TrackUtil.recordingStatusColor(trackRecorder))
        startOrResumeButton.setVisibleOrGone(isRecording && isPaused)
        pauseButton.setVisibleOrGone(isRecording && !isPaused)
        finishButton.setVisibleOrGone(isRecording)
    }

    /**
     * Both this and pause toggle the recorder; setup shows each button only in the state it
     * leaves.
     */
    private fun startOrResume() {
        TrackRecorder.shared().pauseOrResume(context)
    }

    private fun pause() {
        TrackRecorder.shared().pauseOrResume(context)
    }

    /**
     * The row neither confirms nor finishes the recording itself; the owner decides what finishing
     * does.
     */
    private fun finish() {
        onFinishRecording()
    }
}
