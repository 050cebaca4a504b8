/*
 * Builds a scrolling details page for a BuiltinTrack. It shows the title and properties beside a
 * go-to button, the optional description and an elevation-profile image, with a share button in
 * the navigation bar. The profile bitmap is redrawn at the view's current width when the page
 * appears and whenever a layout pass changes that width. Sharing opens a sheet whose single action
 * writes the track, its name and its description into a new GPX file and hands it to HomeActivity.
 */
package de.velviren.adfckarten.tracks

import android.widget.ImageView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.share
import de.ralrolix.androidutilkotlin.single_activity_app.MenuBuilder
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.Sheet
import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.gpx.GPX
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.HomeActivity
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

/**
 * Shows information about a built in track.
 */
class BuiltinTrackDetailsViewController(
    navigationController: NavigationController,
    val track: BuiltinTrack,
) : AppPageViewController(navigationController, viewName = "builtin-track-details") {

    /**
     * Called by the go-to button; with the no-op default, the button does nothing until the owner
     * assigns a handler.
     */
    var showTrack: () -> Unit = { }

    /**
     * A null name or description becomes an empty string here before the info is passed to
     * TrackUtil.
     */
    private val trackInfo: TrackInfo = TrackInfo(
        name = track.track.name ?: "",
        description = track.description ?: "",
        track = track.track,
    )

    /**
     * Anonymous ImageView subclass that watches its own width, because the profile bitmap is drawn
     * for a fixed width and must be rebuilt when that width changes.
     */
    private val profileImageView = object : ImageView(context) {
        var previousWidth = 0

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)

            val width = right - left
            // Comparing with previousWidth skips re-rendering on layout passes that keep the
            // width; for example, 0 to 1080 px redraws, but 1080 to 1080 does not.
            if (width != previousWidth) {
                previousWidth = width
                updateProfileImage()
            }
        }
    }.apply {
        setPaddingDp(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp)
    }

    init {
        val contentView = ColumnView(context).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            setPaddingDp(
                AppStyle.config.pageMarginDp,
                AppStyle.config.mediumSpaceDp,
                AppStyle.config.pageMarginDp,
                AppStyle.config.mediumSpaceDp,
            )

            // Title and button
            add(RowView(context).apply {
                // This text column gets weight 1, so it takes the row's spare space while the
                // button column keeps its natural width.
                add(ColumnView(context).apply {
                    add(AppStyle.titleTextView(context, track.track.name ?: ""), HorizontalAlignment.Fill)
                    add(
                        AppStyle.contentTextView(context, TrackUtil.trackPropertiesDescription(context, trackInfo, includeDate = false)),
                        HorizontalAlignment.Fill,
                    )
                }, VerticalAlignment.Top, 1f)

                add(ColumnView(context).apply {
                    // The lambda reads showTrack at click time, so a handler assigned after
                    // construction still takes effect.
                    add(AppViews.iconActionButton(context, R.drawable.goto_, AppStyle.config.positiveColor) { showTrack() }, HorizontalAlignment.Right)
                }, VerticalAlignment.Top)

            }, HorizontalAlignment.Fill)

            // Description
            track.description?.let {
                add(AppStyle.contentTextView(context, it), HorizontalAlignment.Fill)
            }

            // Image
            add(RoundedCornerLayout(context).apply {
                addView(profileImageView, LayoutParamConstants.fillFill)
                setBackgroundColor(AppStyle.config.lightBackgroundColor)

            }, HorizontalAlignment.Fill, 0f)
        }

        setContentView(AppViews.scrolledContentView(contentView))

        navigationBar.setRightItem(AppStyle.tintedButton(context, R.drawable.share) { share() })
    }

    override fun didAppear() {
        super.didAppear()

        // Redraws even when the width is unchanged, a case that onLayout skips, so a reappearing
        // page always gets a fresh profile.
        updateProfileImage()
    }

    private fun updateProfileImage() {
        // The width is converted to dp before being passed to TrackUtil.
        // Before the first layout, the width is 0 and TrackUtil draws 300 dp. onLayout redraws it
        // once the real width is known.
        val width = context.dp(profileImageView.width)
        val profileImage = TrackUtil.elevationProfileImage(context, track.elevationProfile, width)
        profileImageView.setImageBitmap(profileImage)
    }

    //region share

    private fun share() {
        // The sheet's own dismiss is handed to the menu as its dismiss callback, so menu entries
        // can close this sheet.
        Sheet(navigationController).also { sheet ->
            sheet.contentView = MenuBuilder(context, dismiss = { sheet.dismiss() }) {
                addButton(R.string.share_track) { shareTrack() }
                addCancelButton()
            }.contentView
            sheet.show()
        }
    }

    private fun shareTrack() {
        // Only name and desc children are added, and each only when it is non-null, so absent
        // fields are left out of the exported metadata.
        val metadata = SimpleXMLElement("metadata").also {
            track.track.name?.let { name -> it.childElements.add(SimpleXMLElement("name", name)) }
            track.description?.let { desc -> it.childElements.add(SimpleXMLElement("desc", desc)) }
        }
        val gpx = GPX(metadata, listOf(track.track))
        // The GPX is written through the callback into the output stream that the share call
        // supplies, under the file name userTrack.gpx.
        HomeActivity.shared.share(
            subject = context.getString(R.string.track) + " (" + track.track.name + ")",
            mimeType = "application/xml",
            fileName = "userTrack.gpx",
            { out -> gpx.write(out) },
        )
    }

    //endregion
}
