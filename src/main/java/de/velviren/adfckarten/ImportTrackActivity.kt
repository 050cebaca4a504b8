/*
 * Imports a GPX track passed to the activity by URI. onCreate builds a column with icon, title and
 * a frame that first shows a loading message. load then reads and parses the document inside a
 * progress-wrapped Future.async block. On success the frame is replaced by a confirmation panel
 * whose import button stores the track through the shared UserTracksStore. On failure the frame
 * shows the exception text instead. messageView and innerContentView are set in onCreate and must
 * exist before load runs.
 */
package de.velviren.adfckarten

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.UserMessageException
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.single_activity_app.SinglePageAppActivity
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.points
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTracksStore

class ImportTrackActivity: SinglePageAppActivity() {
    lateinit var messageView: TextView
    lateinit var innerContentView: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBarColor()

        val mainView = ColumnView(this).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            addSpace(AppStyle.config.pageMarginDp)
            add(ImageView(context).apply {
                setImageDrawable(context.resources.getDrawable(R.drawable.app_icon))
                scaleType = ImageView.ScaleType.FIT_XY
            }.also { it.layoutParams().widthDp(64.0f).heightDp(64.0f) }, HorizontalAlignment.Center)

            add(AppStyle.titleTextView(context, getString(R.string.import_track)), HorizontalAlignment.Center)
            // messageView is not added to the column itself; it lives inside innerContentView so
            // later steps can swap it out by clearing that frame.
            messageView = AppStyle.contentTextView(context, getString(R.string.loading)).apply {
                gravity = Gravity.CENTER
            }

            innerContentView = FrameLayout(context).apply {
                addView(messageView, LayoutParamConstants.fillFill)
            }

            add(innerContentView, HorizontalAlignment.Fill, 1.0f)
        }
        setContentView(mainView)

        // load must come after the views above are built, because both its error path and its
        // callbacks write into messageView and innerContentView.
        load()
    }

    private fun load() {
        // The URI is taken from the intent's data first and otherwise from the EXTRA_STREAM extra;
        // if neither yields a Uri, the error text replaces the loading message and nothing is
        // parsed.
        val uri = intent.data ?: intent.extras?.get(Intent.EXTRA_STREAM) as? Uri
            ?: run {
                messageView.setText(R.string.error_while_loading)
                return
            }

        showProgress(getString(R.string.loading)) {
            Future.async { ->
                val openedStream = contentResolver.openInputStream(uri) ?: throw UserMessageException(this, R.string.error_while_loading)
                try {
                    // use closes the stream when parsing ends, whether GPX returns or throws.
                    val gpx = openedStream.use { gpxStream ->
                        try {
                            GPX(gpxStream);
                        } catch (e: GPX.InvalidGPXException) {
                            throw UserMessageException(this, R.string.invalid_track)
                        }
                    }
                    // All segments of all tracks in the file are flattened into one Track, so a
                    // file with two tracks of three segments each imports as a single track of six
                    // segments.
                    val track = Track(
                        gpx.name() ?: getString(R.string.untitled),
                        gpx.tracks.flatMap { it.segments }
                    )

                    // A file that parses but yields no track points is rejected as an invalid
                    // track, not stored as an empty one.
                    if (track.points().isEmpty()) {
                        throw UserMessageException(this, R.string.invalid_track)
                    }

                    UserTrack(track, gpx.description() ?: "").apply {
                        description = gpx.description() ?: ""
                    }
                } catch (e: UserMessageException) {
                    // UserMessageExceptions pass through unchanged so their specific message
                    // survives; any other exception is wrapped as a generic loading error that
                    // keeps the cause.
                    throw e
                } catch (e: Exception) {
                    throw UserMessageException(this, R.string.error_while_loading, e)
                }

            }
        }
                .onSuccess { userTrack ->
                    confirmImport(userTrack)
                }
                .onFailure { exception ->
                    innerContentView.removeAllViews()
                    // The failure path replaces the frame's content with the exception's toString
                    // text.
                    innerContentView.addView(
                        AppStyle.contentTextView(this, exception.toString()).apply {
                            gravity = Gravity.CENTER
                        },
                        LayoutParamConstants.fillFill
                    )
                }
    }

    /**
     * Replaces the loading message with the track name and two buttons: import stores the track,
     * cancel finishes the activity without storing anything.
     */
    private fun confirmImport(userTrack: UserTrack) {
        val mainView = ColumnView(this).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            add(AppStyle.subtitleTextView(context, "${getString(R.string.track)}: ${userTrack.name}"), HorizontalAlignment.Center)
            add(AppStyle.textButton(context, getString(R.string.import_track)) { importTrack(userTrack) }, HorizontalAlignment.Center)
            add(AppStyle.textButton(context, getString(android.R.string.cancel)) { finish() }, HorizontalAlignment.Center)
        }

        innerContentView.removeAllViews()
        innerContentView.addView(
            mainView,
            LayoutParamConstants.fillFill
        )
    }

    private fun importTrack(userTrack: UserTrack) {
        // The store call runs under a progress indicator, and only the success outcome is handled
        // here.
        showProgress(
            getString(R.string.importing),
            f = { UserTracksStore.shared().addItem(userTrack) }
        )
            .onSuccess {
                // Both the OK button and cancelling the dialog finish the activity, so closing the
                // dialog either way leaves the import screen.
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.info)
                    .setMessage(R.string.track_successfully_imported)
                    .setPositiveButton("OK") { _, _ -> this.finish() }
                    .setOnCancelListener { this.finish() }
                    .show()
            }
    }
}
