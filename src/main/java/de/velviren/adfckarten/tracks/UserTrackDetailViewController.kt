/*
 * Shows and edits one saved user track: name and description fields, an elevation profile image,
 * and toolbar actions to delete it, share it as GPX or show it. Any text edit sets a changed flag,
 * which reveals the save button and makes going back ask before discarding. Saving copies the
 * fields into both the list item and the track, writes them through the shared store, then clears
 * the flag. Showing the track saves first when edits are pending. The showTrack callback does
 * nothing until a caller assigns it.
 */
package de.velviren.adfckarten.tracks

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.hideKeyboard
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.share
import de.ralrolix.androidutilkotlin.showKeyboard
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.single_activity_app.MenuBuilder
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.Sheet
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.gpx.GPX
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

class UserTrackDetailViewController(
        navigationController: NavigationController,
        val item: UserTrackItem,
        val userTrack: UserTrack,
        val isNew: Boolean
) : AppPageViewController(navigationController, "userTrack-details") {

    private val trackView: UserTrackView

    /**
     * Set by any keystroke in either field and cleared only by a successful save; it drives the
     * save button's visibility and the discard prompt in goBack.
     */
    private val isChanged = Property(false)
    var showTrack: () -> Unit = {}

    init {
        navigationBar.setTitle(R.string.track_details)

        // Built once from the track's values at construction; the profile image callback below
        // renders from this info.
        val info = TrackInfo(userTrack.name, userTrack.description, userTrack.track)
        trackView = UserTrackView(context) { imageView, width ->
            this@UserTrackDetailViewController.updateProfileImageImpl(imageView, info, width)
        }
        setContentView(AppViews.scrolledContentView(trackView))
        // Setup runs before the text watchers are attached, so filling the fields with the stored
        // text does not mark the page as changed.
        trackView.setup(info)

        val deleteButton = AppViews.iconActionButton(
                context,
                R.drawable.trash,
                AppStyle.config.toolbarTintColor
        ) { deleteTrack() }
        val shareButton = AppStyle.tintedButton(context, R.drawable.share) { share() }
        val actionButton = AppViews.iconActionButton(context, R.drawable.goto_, AppStyle.config.positiveColor) { actionShowTrack() }
        toolbar.items = arrayOf(toolbar.flexibleSpace(), deleteButton, shareButton, actionButton)

        val saveButtonTitle = context.getString(R.string.save)
        val saveButton = AppStyle.textButton(context, saveButtonTitle) { save {} }
        navigationBar.rightItems = arrayOf(saveButton)

        // One watcher serves both fields, and only onTextChanged acts, so any edit marks the page
        // changed, even one that restores the original text.
        val changeListener = object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                this@UserTrackDetailViewController.isChanged.value = true
            }

            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        }
        trackView.nameField.addTextChangedListener(changeListener)
        trackView.descriptionField.addTextChangedListener(changeListener)

        isChanged.bind { saveButton.visibility = if (it) View.VISIBLE else View.GONE }
    }

    override fun didAppear() {
        super.didAppear()
        if (isNew) {
            // Posted to the view's handler so focus, selection and keyboard happen on a later
            // main-thread message, after the page has appeared; this applies only to newly created
            // tracks.
            view.handler.post {
                trackView.nameField.requestFocus()
                trackView.nameField.selectAll()
                trackView.nameField.showKeyboard()
            }
        }
    }

    override fun goBack() {
        // The prompt appears only with unsaved edits; on confirmation the page closes without
        // saving.
        if (isChanged.value) context.confirm(
                context.getString(R.string.really_discard_changes)
        ) { super.goBack() }
        else super.goBack()
    }

    private fun updateProfileImageImpl(imageView: ImageView, trackInfo: TrackInfo, width: Float) {
        imageView.setImageBitmap(trackInfo.elevationProfileImage(context, width))
        imageView.setVisibleOrGone(trackInfo.elevationProfile.maxAltitude > -1000)
    }


    private fun save(completion: () -> Unit) {
        view.hideKeyboard()
        trackView.requestFocus()
        // Both the list item and the stored track get the new name, so the list entry and the
        // saved data agree.
        item.name = trackView.nameField.text.toString()
        userTrack.name = item.name
        userTrack.description = trackView.descriptionField.text.toString()
        // The store write runs behind a progress indicator; the flag is cleared and completion
        // runs only on success, so a failed save leaves the edits marked as unsaved.
        context.showProgress(
                context.getString(R.string.saving)
        ) { UserTracksStore.shared().saveItem(item.id, userTrack) }.onSuccess { isChanged.value = false; completion() }
    }


    /**
     * Opens a sheet holding a single share option and a cancel button; the builder is given
     * dismiss as its close action.
     */
    private fun share() = Sheet(navigationController).run {
        contentView = MenuBuilder(
                context,
                { dismiss() }
        ) {
            addButton(R.string.share_track) { shareTrack() }
            addCancelButton()
        }.contentView
        show()
    }

    private fun shareTrack() {
        val metaData = SimpleXMLElement("metadata")
        // The edited name, as the store writes it.
        val trackName = userTrack.name
        metaData.childElements.add(SimpleXMLElement("name", trackName))
        metaData.childElements.add(SimpleXMLElement("desc", userTrack.description))
        // The GPX holds the metadata and this one track; the write call is handed to share as a
        // callback that receives the output target.
        val gpx = GPX(metaData, listOf(userTrack.track))
        HomeActivity.shared.share(
                context.getString(R.string.track) + " (" + trackName + ")",
                "application/xml",
                "userTrack.gpx",
                { gpx.write(it) }
        )
    }

    private fun deleteTrack() =
            context.confirm(
                    R.string.really_delete_track
            ) {
                // The item is removed from the store first, and the page closes only after that
                // succeeds, without asking to discard edits of the deleted track.
                context.showProgress(
                        context.getString(R.string.deleting)
                ) { UserTracksStore.shared().deleteItem(item.id) }.onSuccess { super.goBack() }
            }

    /**
     * Pending edits are saved first, so the shown track matches the fields; if that save fails,
     * showTrack is not called.
     */
    private fun actionShowTrack() {
        if (isChanged.value) save { showTrack() }
        else showTrack()
    }
}
