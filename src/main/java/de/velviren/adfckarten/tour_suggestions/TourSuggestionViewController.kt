/*
 * Shows the detail page of one tour suggestion. The tour's GPX file is loaded in a background
 * future relative to the collection's base URL; on success, render builds a scrolling column of
 * the optional image, the title, the track info, the rich-text sections, an optional tips box, the
 * elevation profile and the optional author text. On failure the error is logged and only a
 * message is shown, with no retry. The profile is an anonymous ImageView that redraws its bitmap
 * when its laid-out width changes, and it is also drawn once as soon as the content is set.
 */
package de.velviren.adfckarten.tour_suggestions

import android.util.Log
import android.widget.ImageView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinutil.appendingPathComponents
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.Spannable
import de.velviren.adfckarten.tracks.TrackInfo
import de.velviren.adfckarten.tracks.TrackUtil
import java.net.URL

class TourSuggestionViewController(navigationController: NavigationController, val tour: TourSuggestion, val baseURL: URL) :
        AppPageViewController(navigationController, "tour-suggestion") {

    init {
        navigationBar.setTitle(R.string.tour_suggestion)
        setLoadingContentView(R.string.loading)
        load().onSuccess { gpx ->
            render(gpx)
        }.onFailure {
            Log.e("javaClass", "Error while loading", it)
            setMessageContentView(R.string.error_while_loading)
        }
    }

    private fun load(): Future<GPX> {
        return Future.async {
            // Constructed inside the future, so a read or parse error fails the future and reaches
            // the message view.
            GPX(baseURL.appendingPathComponents(tour.gpxFilename))
        }
    }

    private fun render(gpx: GPX) {
        // Segments of all tracks are merged in file order, e.g. tracks with 2 and 3 segments give
        // one track with 5 segments, so the profile covers the whole file.
        val segments = gpx.tracks.flatMap { it.segments }
        val segmentedTrack = Track(null, segments)
        // The empty strings are never shown; this TrackInfo is only used for its elevation
        // profile.
        val trackInfo = TrackInfo("", "", segmentedTrack)

        val profileImageView = object : ImageView(context) {
            // Starts at 0, so the first layout with a non-zero width always triggers a redraw.
            var previousWidth = 0

            // Redraw the elevation profile whenever the view's width changes
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                // Compares the outer width, padding included, while the drawing itself uses the
                // width inside the padding.
                val width = right - left
                if (width != previousWidth) {
                    previousWidth = width
                    updateProfileImage()
                }
            }

            fun updateProfileImage() {
                val constrainedWidth = width - paddingLeft - paddingRight
                // Uses the width inside the padding. When that is not positive, for example before
                // the first layout, TrackUtil draws 300 dp so a profile still appears.
                val imageWidth = context.dp(constrainedWidth)
                // Each call builds a new bitmap and replaces the one shown before.
                val bitmap =  TrackUtil.elevationProfileImage(context, trackInfo.elevationProfile, imageWidth)
                setImageBitmap(bitmap)
            }
        }.apply { setPaddingDp(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp) }
        val column = ColumnView(context).apply {
            spacingDp = largeSpaceDp
            val image = tour.image
            // Without an image, an empty space is added in its place so the column still has an
            // item ahead of the title.
            if (image != null) {
                add(LoadedImageViewComponent(context, image, baseURL).view, HorizontalAlignment.Fill, 0f)
            } else {
                addSpace(0f)
            }
            add(AppStyle.titleTextView(context, tour.title).withLRPadding(), HorizontalAlignment.Fill, 0f)
            add(TrackInfoView(context, tour).wrapped(), HorizontalAlignment.Fill, 0f)
            // Summary comes before description; each is shown as rich text only when present.
            listOf(tour.summaryRT, tour.descriptionRT).forEach {
                if (it != null) {
                    AppStyle.contentTextView(context, "").apply { text = Spannable(it) }.withLRPadding().also { add(it, HorizontalAlignment.Fill, 0f) }
                }
            }
            // Tips appear as padded text inside a rounded box with a yellow background.
            if (tour.tipsHintsAndLinks != null) {
                val tipsView = AppStyle.contentTextView(context, "").apply { text = Spannable(tour.tipsHintsAndLinks) }
                tipsView.setPaddingDp(mediumSpaceDp, mediumSpaceDp, mediumSpaceDp, mediumSpaceDp)
                RoundedCornerLayout(context).apply {
                    addView(tipsView, LayoutParamConstants.fillFill)
                    setBackgroundColor(AppViews.yellowBackgroundColor)
                }.wrapped().withLRPadding().also { add(it, HorizontalAlignment.Fill, 0f) }
            }
            // The profile view fills a rounded box with the light background color.
            RoundedCornerLayout(context).apply {
                addView(profileImageView, LayoutParamConstants.fillFill)
                setBackgroundColor(AppStyle.config.lightBackgroundColor)
            }.wrapped().withLRPadding().also { add(it, HorizontalAlignment.Fill, 0f) }
            if (tour.authorDescription != null) {
                add(AppStyle.contentTextView(context, tour.authorDescription).withLRPadding(), HorizontalAlignment.Fill, 0f)
            }
            // Bottom space of one page margin after the last item.
            addSpace(pageMarginDp)
        }
        setContentView(column.scrolled())
        // Draws right after the content is set, before the real width is known; previousWidth
        // stays 0, so the first layout with a non-zero width draws the profile again at its real
        // size.
        profileImageView.updateProfileImage()
    }

}
