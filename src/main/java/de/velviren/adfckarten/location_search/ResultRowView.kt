/*
 * Draws one search result row: the name over the distance in a column, with a navigate icon button
 * beside it. setLocation fills the row and replaces the stored callback, because the adapter
 * reuses rows for different locations. The button created in init calls whichever callback is
 * stored when it is clicked, so one button serves every location the row later shows.
 */
package de.velviren.adfckarten.location_search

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
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.R

internal class ResultRowView(context: Context)
: RowView(context) {

    /**
     * Long names stay on one line and are cut with an ellipsis at the end.
     */
    val nameView: TextView =
        AppStyle.listItemTextView(context, "").apply {
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }

    val distanceView: TextView = AppStyle.listItemDescriptionView(context, "")

    /**
     * A no-op until setLocation is called, so a click before that does nothing.
     */
    private var onNavigate: () -> Unit = { }

    init {
        distanceView.setTextColor(AppStyle.config.contentLightTextColor)

        add(ColumnView(context).apply {
            add(nameView, HorizontalAlignment.Left, 0f)
            add(distanceView, HorizontalAlignment.Left, 0f)
        }, VerticalAlignment.Center, 1f)

        add(AppViews.iconActionButton(context, R.drawable.navigate, AppStyle.config.contentTintColor) {
            // The field is read at click time, not captured when the row is built.
            onNavigate()
        }, VerticalAlignment.Center, 0f)

        setPaddingDp(pageMarginDp, 0f, pageMarginDp, 0f)
        spacingDp = AppStyle.config.mediumSpaceDp
    }

    fun setLocation(location: LocationSearch.Location,
                    currentUserLocation: Location?,
                    onNavigate: () -> Unit) {
        nameView.text = location.name

        // Rank 4 or above is bold, and rank 3 or below is normal. Both branches set the typeface
        // because a reused row would otherwise keep its old style.
        if (location.rank >= 4) {
            nameView.setTypeface(null, Typeface.BOLD)
        } else  {
            nameView.setTypeface(null, Typeface.NORMAL)
        }

        if (currentUserLocation != null) {
            // Uses the same distance call as DistanceComparator, so the shown distance agrees with
            // the sort order.
            val distance = GeoLocations.distance(currentUserLocation.latitude,
                currentUserLocation.longitude,
                location.lat.toDouble(), location.lon.toDouble(), 0.0, 0.0)
            distanceView.text = SimpleFormatting.formatDistanceInMeters(distance)
        } else {
            // Clearing the text stops a reused row from showing a stale distance.
            distanceView.text = ""
        }

        this.onNavigate = onNavigate
    }


}
