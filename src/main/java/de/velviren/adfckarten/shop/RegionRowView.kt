/*
 * One list row for a region: a list-style text view with page-margin horizontal and medium
 * vertical padding, filling the row width.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp

internal class RegionRowView(context: Context) : RowView(context) {

    val textView: TextView = AppStyle.listItemTextView(context, "")

    init {
        setPaddingDp(
            AppStyle.config.pageMarginDp,
            AppStyle.config.mediumSpaceDp,
            AppStyle.config.pageMarginDp,
            AppStyle.config.mediumSpaceDp
        )
        // A weight of 1 lets the text take the remaining row width, and the text is centred
        // vertically.
        add(textView, VerticalAlignment.Center, 1f)
    }

    /**
     * Called by the list adapter each time a row is shown or reused.
     */
    fun setRegion(region: Region) {
        textView.text = region.name
    }
}
