/*
 * Renders one location-search result as a name line above a distance line. setLocation fills both
 * from a search result and the optional current user position. Each call sets the typeface and the
 * distance text in every branch, so reusing a row for another result never keeps stale styling or
 * distances.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.graphics.Typeface
import android.location.Location
import android.text.TextUtils
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.location_search.LocationSearch

/**
 * view for search results
 */
internal class ResultRowView(context: Context) : RowView(context) {

    public val nameView: TextView
    public val distanceView: TextView

    init {
        nameView = AppStyle.listItemTextView(context, text = "").apply {
            // Long names stay on one line and end in an ellipsis instead of growing the row.
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        distanceView = AppStyle.listItemDescriptionView(context, text = "").apply {
            setTextColor(AppStyle.config.contentLightTextColor)
        }

        val columnView = ColumnView(context).apply {
            add(nameView, HorizontalAlignment.Left, 0f)
            add(distanceView, HorizontalAlignment.Left, 0f)
        }

        // Weight 1 lets the text column take the whole row width inside the page-margin padding.
        add(columnView, VerticalAlignment.Center, 1f)

        setPaddingDp(pageMarginDp, mediumSpaceDp, pageMarginDp, mediumSpaceDp)
        spacingDp = AppStyle.config.mediumSpaceDp
    }

    fun setLocation(location: LocationSearch.Location, currentUserLocation: Location?) {
        nameView.text = location.name
        // Results with rank 4 or higher are bold; for example, rank 5 is bold and rank 3 is
        // normal. The else branch resets rows that were bold before.
        if (location.rank >= 4) {
            nameView.setTypeface(null, Typeface.BOLD)
        } else {
            nameView.setTypeface(null, Typeface.NORMAL)
        }

        if (currentUserLocation != null) {
            // The search result's coordinates are converted to Double to match the user's
            // position. The resulting distance in metres is then turned into display text.
            val distance = GeoLocations.distance(
                currentUserLocation.latitude, currentUserLocation.longitude,
                location.lat.toDouble(), location.lon.toDouble(), 0.0, 0.0
            )
            distanceView.text = SimpleFormatting.formatDistanceInMeters(distance)
        } else {
            // Without a known user position the distance line is cleared rather than left showing
            // an earlier result's value.
            distanceView.text = ""
        }
    }
}
