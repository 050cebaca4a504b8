/*
 * Builds a list row showing a 48dp thumbnail, a title, a distance subtitle and a go-to button that
 * passes the row's item to onShow. The item setter fills the title and thumbnail and clears the
 * subtitle. updateCurrentLocation must therefore run after the item is set, because it derives the
 * subtitle from that item.
 */
package de.velviren.adfckarten.markers

import android.content.Context
import android.location.Location
import android.widget.ImageView
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews

class MarkerListRowView(context: Context, val onShow: (UserLocationItem) -> Unit) :
    RowView(context) {
    var item: UserLocationItem? = null
        set(value) {
            field = value
            // Setting null leaves the previous item's title and thumbnail on screen.
            value?.let {
                titleView.text = it.name
                // The subtitle is cleared so that a recycled row never shows the previous item's
                // distance.
                subtitleView.text = ""
                thumbnailView.setImageBitmap(it.thumbnailImage)
            }
        }

    val thumbnailView: ImageView = ImageView(context).apply {
        ViewLayoutParams(this).widthDp(48f).heightDp(48f)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val titleView: TextView = AppStyle.listItemTitleView(context, "")
    val subtitleView: TextView = AppStyle.listItemDescriptionView(context, "")

    init {
        setPaddingDp(
            AppStyle.config.pageMarginDp, AppStyle.config.smallSpaceDp,
            AppStyle.config.pageMarginDp, AppStyle.config.smallSpaceDp
        )
        spacingDp = AppStyle.config.mediumSpaceDp

        add(thumbnailView, VerticalAlignment.Top)
        add(ColumnView(context).apply {
            add(titleView, HorizontalAlignment.Fill)
            add(subtitleView, HorizontalAlignment.Fill)
        }, VerticalAlignment.Top, 1.0f)
        add(AppViews.iconActionButton(context, R.drawable.goto_, AppStyle.config.positiveColor) {
            // Tapping the button does nothing while no item is set.
            item?.let { onShow(it) }
        }, VerticalAlignment.Top)
    }

    fun updateCurrentLocation(location: Location?) {
        if (location == null) {
            subtitleView.text = ""
            return
        }
        // With no item set, the subtitle keeps whatever text it already has.
        item?.also {
            val distance = GeoLocations.distance(
                location.latitude, location.longitude,
                it.lat, it.lon, 0.0, 0.0
            )
            subtitleView.text = SimpleFormatting.formatDistanceInMeters(distance)
        }
    }
}
