/*
 * Adds a track-import flow to the page controller. A sheet offers an import button that opens the
 * system content picker, and the picked document is parsed as GPX inside Future.async while a
 * progress indicator shows. All of its tracks are merged into one UserTrack. After the user
 * confirms, that track is added to the shared UserTracksStore and passed to the caller's showTrack
 * callback as an ActiveTrackInfo. The steps run in the order pick, parse, confirm, store, show,
 * and a failure at any step stops the rest.
 */
package de.velviren.adfckarten.tracks

import android.app.Activity
import android.content.Intent
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.message
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.single_activity_app.MenuBuilder
import de.ralrolix.androidutilkotlin.single_activity_app.Sheet
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.points
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo

/**
 * Only builds and shows the sheet; showTrack is passed down and is called only after a file has
 * been parsed, confirmed and stored.
 */
fun AppPageViewController.actionImportTrack(showTrack: (ActiveTrackInfo) -> Unit) {
    val sheet = Sheet(navigationController)
    val menuBuilder = MenuBuilder(
        context,
        dismiss = { sheet.dismiss() },
        init = {
            addTitle(R.string.add_track)
            addButton(R.string.import_track) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Any MIME type is offered, so the content is only checked later, when GPX parsing
                // succeeds or fails.
                intent.type = "*/*"
                // Any result other than RESULT_OK, such as backing out of the picker, ends the
                // flow without a message.
                HomeActivity.shared.startActivityForResult(intent) { resultCode: Int, data: Intent? ->
                    if (resultCode == Activity.RESULT_OK) {
                        importGPXFile(data, showTrack)
                    }
                }
            }
            addButton(android.R.string.cancel) {}
        }
    )

    sheet.contentView = menuBuilder.contentView
    sheet.show()
}

private fun AppPageViewController.importGPXFile(intent: Intent?, showTrack: (ActiveTrackInfo) -> Unit) {
    // A missing intent ends silently, while an intent without a URI shows a message before
    // returning.
    if (intent == null) return
    val data = intent.data ?: run {
        context.message("Invalid data")
        return
    }
    context.showProgress(context.getString(R.string.loading)) {
        Future.async {
            val inputStream = context.contentResolver.openInputStream(data)
                ?: throw UserMessageException(context, R.string.error_while_loading)
            try {
                // use closes the stream whether GPX parsing returns or throws.
                val gpx = inputStream.use { stream ->
                    try {
                        GPX(stream)
                    } catch (e: GPX.InvalidGPXException) {
                        throw UserMessageException(context, R.string.invalid_track)
                    }
                }
                val title = gpx.name() ?: context.getString(R.string.untitled)
                val description = gpx.description() ?: ""
                // For example, two tracks with 2 and 3 segments become one track of 5 segments.
                val segments = gpx.tracks.flatMap { it.segments }
                val track = Track(title, segments)
                // A file that parses but has no points is rejected like invalid GPX.
                if (track.points().isEmpty()) {
                    throw UserMessageException(context, R.string.invalid_track)
                }
                val userTrack = UserTrack(track, gpx.description() ?: "")
                userTrack.description = description
                userTrack
            } catch (e: UserMessageException) {
                throw e
            } catch (e: Exception) {
                throw UserMessageException(context, R.string.error_while_loading, e)
            }
        }
    }
        .onSuccess { userTrack ->
            importTrack(userTrack, showTrack)
        }
        .onFailure { }
}

private fun AppPageViewController.importTrack(userTrack: UserTrack, showTrack: (ActiveTrackInfo) -> Unit) {
    val message = context.getString(R.string.confirm_import_track, userTrack.name)
    context.confirm(message) {
        context.showProgress(context.getString(R.string.importing)) {
            // Storing starts only inside the confirm callback.
            UserTracksStore.shared().addItem(userTrack)
                .onSuccess { item ->
                    val activeTrackId = UserTracksStore.shared().activeTrackId(item)
                    val activeTrack = ActiveTrackInfo(activeTrackId, userTrack.track)
                    showTrack(activeTrack)
                }
        }
            .onSuccess { context.message(R.string.track_successfully_imported) }
    }
}
