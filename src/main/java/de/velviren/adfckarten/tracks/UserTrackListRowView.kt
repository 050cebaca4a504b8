/*
 * Builds one list row for a stored user track: a text column with the track name and a short
 * distance, elevation and duration line, followed by two icon buttons of which only one is
 * visible. Construction only lays out empty views. setup fills the texts and picks the button from
 * the active track, so it must run after construction and again whenever the active track changes.
 * Tapping the checkmark calls hide, and tapping the target icon calls show.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.misc.AppViews

class UserTrackListRowView(
    context: Context,
    var item: UserTrackItem,
    val show: () -> Unit,
    val hide: () -> Unit
) : RowView(context) {

    val titleView: TextView
    val subtitleView: TextView
    val isActiveButton: ImageButton
    val showButton: ImageButton

    /**
     * This is looked up once from the shared store for the item given at construction. setup
     * compares the active track's id against this value.
     */
    private val activeTrackId = UserTracksStore.shared().activeTrackId(item)

    init {
        setPaddingDp(
            AppStyle.config.pageMarginDp,
            AppStyle.config.listRowTopBottomMargin,
            AppStyle.config.pageMarginDp,
            AppStyle.config.listRowTopBottomMargin
        )

        // Linke Spalte: Titel + Untertitel
        val textColumn = ColumnView(context)
        titleView = AppStyle.listItemTextView(context, "")
        textColumn.add(titleView, HorizontalAlignment.Fill)
        subtitleView = AppStyle.listItemDescriptionView(context, "")
        textColumn.add(subtitleView, HorizontalAlignment.Fill)

        add(textColumn, VerticalAlignment.Center, 1f)

        // Häkchen-Icon: sichtbar, wenn dieser Track aktiv ist
        isActiveButton = AppViews.iconActionButton(
            context,
            R.drawable.checkmark_small,
            AppStyle.config.positiveColor
        ) { hide() }
        add(isActiveButton, VerticalAlignment.Center)

        // Ziel-Icon: sichtbar, wenn dieser Track nicht aktiv ist
        showButton = AppViews.iconActionButton(
            context,
            R.drawable.goto_,
            AppStyle.config.positiveColor
        ) { show() }
        add(showButton, VerticalAlignment.Center)

        spacingDp = 8f
    }

    fun setup(activeTrackInfo: ActiveTrackInfo?) {
        titleView.text = item.name

        subtitleView.text = TrackUtil.shortInfo(
            item.distanceM,
            item.altDiffTotals,
            item.durationS
        )

        // This is true when no track is active (null info) or when a different one is. For
        // example, a null activeTrackInfo shows the target button and hides the checkmark.
        val isOtherActive = activeTrackInfo?.id != activeTrackId

        showButton.setVisibleOrGone(isOtherActive)
        isActiveButton.setVisibleOrGone(isOtherActive.not())
    }
}
