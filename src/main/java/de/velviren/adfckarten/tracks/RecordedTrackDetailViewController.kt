/*
 * Builds the page for the recording in progress: name and description fields that write straight
 * back to the shared TrackRecorder, a status line, a properties text, an elevation profile image
 * and start, pause and finish toolbar buttons. Every refresh goes through update, which redraws
 * from the recorder's current state via setup. Refreshes come from the constructor, from recorder
 * change notifications and from width changes of the profile image. Finishing a non-empty
 * recording, once confirmed, leaves this page, saves the track and opens its detail page.
 */
package de.velviren.adfckarten.tracks

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

class RecordedTrackDetailViewController(navigationController: NavigationController) :
        AppPageViewController(navigationController, "recorded-track-details") {

    private val nameField: EditText
    private val descriptionField: EditText
    val statusView: TextView
    val propertiesTextView: TextView
    val profileImageView: ImageView
    val startOrResumeButton: ImageButton
    val pauseButton: ImageButton
    val finishButton: ImageButton

    /**
     * Created with 1000 and update as its action; the observer triggers it at once, and update
     * asks it to schedule a further pass only while recording and not paused.
     */
    private val throttledUpdate = ThrottledUpdate(1000) { update() }

    /**
     * Registered at the end of the constructor and removed in didDisappear; each recorder change
     * forces an immediate refresh through the throttle.
     */
    private val recordedTrackObserver = object : TrackRecorder.Observer {
        override fun recordedTrackChanged() {
            throttledUpdate.updateNow()
        }
    }
    private val trackRecorder = TrackRecorder.shared()

    /**
     * Shows a finished and saved recording on the map; the owner assigns it.
     */
    var showUserTrack: (UserTrackItem) -> Unit = {}

    init {
        this.navigationBar.setTitle(R.string.recorded_track)

        nameField = EditText(context).apply {
            setSingleLine(true)
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)
            setBorder()
            // Falls back to the localized default title when the recorder has no name yet; the
            // listener below writes whatever the field shows back to the recorder on the first
            // edit.
            setText(TrackRecorder.shared().name ?: context.getString(R.string.recorded_track))
        }
        descriptionField = EditText(context).apply {
            setLines(5)
            textSize = AppStyle.config.mediumTextSize
            setTextColor(AppStyle.config.contentTextColor)
            setBorder()
            gravity = Gravity.TOP or Gravity.LEFT
            setText(TrackRecorder.shared().description)
        }
        statusView = AppStyle.contentTextView(context, "")
        propertiesTextView = AppStyle.contentTextView(context, "")
        profileImageView = object : ImageView(context) {
            // The image is drawn for a given width, so it must be re-rendered after layout;
            // starting at 0 makes the first non-zero layout width trigger update.
            var previousWidth = 0
            // Re-render the elevation profile whenever the available width changes
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                val width = right - left
                // Example: a first layout at 600 sets previousWidth to 600 and refreshes; later
                // layouts still 600 wide skip the refresh, and a change to 900 refreshes again.
                if (width != previousWidth) {
                    previousWidth = width
                    update()
                }
            }
        }

        startOrResumeButton = AppViews.iconActionButton(context, R.drawable.record, AppViews.trackRecordColor) { this.startOrResume() }
        pauseButton = AppViews.iconActionButton(context, R.drawable.pause, AppViews.trackPauseColor) { this.pause() }
        finishButton = AppViews.iconActionButton(context, R.drawable.stop, AppViews.trackFinishColor) { this.finish() }

        // A change in either field copies both fields into the recorder, so after any edit the
        // recorder holds both current texts.
        nameField.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                TrackRecorder.shared().name = nameField.text.toString()
                TrackRecorder.shared().description = descriptionField.text.toString()
            }
        })
        descriptionField.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                TrackRecorder.shared().name = nameField.text.toString()
                TrackRecorder.shared().description = descriptionField.text.toString()
            }
        })

        setContentView(ColumnView(context).apply {
            setPaddingDp(
                    AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp,
                    AppStyle.config.pageMarginDp, AppStyle.config.mediumSpaceDp)

            add(AppViews.labelView(context, R.string.name), HorizontalAlignment.Left)
            add(nameField.wrapped(), HorizontalAlignment.Fill)

            addSpace(AppStyle.config.largeSpaceDp)
            add(AppViews.labelView(context, R.string.description), HorizontalAlignment.Left)
            add(descriptionField.wrapped(), HorizontalAlignment.Fill)

            addSpace(AppStyle.config.largeSpaceDp)
            add(this@RecordedTrackDetailViewController.statusView, HorizontalAlignment.Left)
            addSpace(AppStyle.config.largeSpaceDp)
            add(this@RecordedTrackDetailViewController.propertiesTextView, HorizontalAlignment.Left)
            addSpace(AppStyle.config.largeSpaceDp)
            add(this@RecordedTrackDetailViewController.profileImageView, HorizontalAlignment.Fill)
            addSpace(AppStyle.config.largeSpaceDp)
        }.scrolled())

        // The leading flexible space pushes the three buttons to the trailing end; setup hides
        // whichever do not fit the recorder state.
        toolbar.items = arrayOf(toolbar.flexibleSpace(),
                this.startOrResumeButton, this.pauseButton, this.finishButton)

        // Filled once before observing, so the page shows the current state even if no change
        // notification ever arrives.
        update()
        TrackRecorder.shared().observers.add(recordedTrackObserver)
    }

    override fun didDisappear() {
        super.didDisappear()
        // Undoes the observer registration made in the constructor and disposes the throttle
        // created with this page.
        TrackRecorder.shared().observers.remove(this.recordedTrackObserver)
        this.throttledUpdate.dispose()
    }

    private fun update() {
        setup()
        // When paused or not recording, refreshes come only from recorder notifications or profile
        // width changes.
        if (this.trackRecorder.isRecording && !this.trackRecorder.isPaused) {
            this.throttledUpdate.scheduleUpdate()
        }
    }

    private fun setup() {
        val trackInfo = TrackRecorder.shared().trackInfo()
        statusView.text = TrackUtil.recordingStatusText(context, trackRecorder)
        statusView.setTextColor(TrackUtil.recordingStatusColor(trackRecorder))
        propertiesTextView.text = TrackUtil.trackPropertiesDescription(context, trackInfo, false)
        updateProfileImage(trackInfo)

        // Example: recording and paused shows start and finish; recording and running shows pause
        // and finish; not recording hides all three.
        startOrResumeButton.setVisibleOrGone(trackRecorder.isRecording && trackRecorder.isPaused)
        pauseButton.setVisibleOrGone(trackRecorder.isRecording && !trackRecorder.isPaused)
        finishButton.setVisibleOrGone(trackRecorder.isRecording)
    }

    private fun updateProfileImage(trackInfo: TrackInfo) {
        // The current view width goes through context.dp before rendering; before the first layout
        // it is 0, and the onLayout override re-renders once a real width is known.
        profileImageView.setImageBitmap(
                trackInfo.elevationProfileImage(context, context.dp(profileImageView.width)))
    }

    private fun startOrResume() {
        this.trackRecorder.pauseOrResume(context)
    }

    private fun pause() {
        this.trackRecorder.pauseOrResume(context)
    }

    private fun finish() {
        // An empty recording is finished without confirmation, without saving and without leaving
        // the page.
        if (TrackRecorder.shared().isEmpty()) {
            TrackRecorder.shared().finish()
            return
        }
        context.confirm(R.string.really_finish_recording) {
            // The page is popped before finishing, so the saved track's detail page takes this
            // page's place instead of stacking above it.
            this.navigationController.popViewControllerAnimated()
            val track = TrackRecorder.shared().finish()
            // Unnamed tracks get the localized default title, the same fallback the name field
            // uses.
            track.name = track.name ?: context.getString(R.string.recorded_track)
            val userTrack = UserTrack(track, TrackRecorder.shared().description)
            // Saving runs under a progress indicator; only on success is the new detail page
            // pushed, with isNew set and its show action forwarded to showUserTrack with the
            // stored item.
            context.showProgress(R.string.saving) {
                UserTracksStore.shared().addItem(userTrack)
            }.onSuccess { item ->
                UserTrackDetailViewController(navigationController, item, userTrack, isNew = true).apply {
                    showTrack = { showUserTrack(item) }
                }.let { navigationController.pushViewControllerAnimated(it) }
            }
        }
    }
}
