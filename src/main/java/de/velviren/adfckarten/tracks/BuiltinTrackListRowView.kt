/*
 * Builds one list row for a built-in track: an optional 48 dp logo above a red bold label, then
 * the track name and a distance/elevation summary, then two icon buttons. The init block lays
 * everything out once from a TrackRowInfo, and setup must be called afterwards (and again whenever
 * the active track changes) to decide which of the two buttons shows. Button taps run the show and
 * hide callbacks, which the owner assigns after construction.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.smallSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.misc.AppViews

class BuiltinTrackListRowView(context: Context, trackInfo: TrackRowInfo) : RowView(context) {
    /**
     * Key compared in setup against ActiveTrackInfo.id; it is the absolute path of the row's GPX
     * file.
     */
    private val activeTrackId = trackInfo.gpxFile.absolutePath
    val isActiveButton: ImageButton
    val showButton: ImageButton
    /**
     * Default no-op; the button lambdas call show()/hide() at tap time, so a callback assigned
     * after construction still takes effect.
     */
    var show: () -> Unit = {}
    var hide: () -> Unit = {}

    init {
        setPaddingDp(AppStyle.config.pageMarginDp, AppStyle.config.listRowTopBottomMargin,
            AppStyle.config.pageMarginDp, AppStyle.config.listRowTopBottomMargin)
        val column = ColumnView(context)
        column.spacingDp = smallSpaceDp
        // The logo slot is only added when a bitmap exists, so rows without one have no empty 48
        // dp gap.
        if (trackInfo.logoImage!= null) {
            val logoView = ImageView(context).apply {
                setImageBitmap(trackInfo.logoImage)
            }
            ViewLayoutParams(logoView).widthDp(48f).heightDp(48f)
            column.add(logoView, HorizontalAlignment.Center)
        }
        val krzView = TextView(context).apply {
            text = trackInfo.krz ?: ""
            textSize = AppStyle.config.tinyTextSize
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xffdf001d.toInt())
        }
        // krz of null becomes "", so the label is gone rather than leaving a blank line.
        krzView.setVisibleOrGone(krzView.text.isNotEmpty())
        ViewLayoutParams(krzView).widthDp(48f).wrapHeight()
        column.add(krzView, HorizontalAlignment.Center)
        add(column, VerticalAlignment.Center)
        val textColumn = ColumnView(context)
        textColumn.add(AppStyle.listItemTextView(context, trackInfo.name), HorizontalAlignment.Fill)
        val description = TrackUtil.shortInfo(trackInfo.distance, trackInfo.elevationTotals, null)
        textColumn.add(AppStyle.listItemDescriptionView(context, description), HorizontalAlignment.Fill)
        // Weight 1 lets the text column take all width left over, which pushes both buttons to the
        // row's end.
        add(textColumn, VerticalAlignment.Center, 1f)
        // The checkmark marks the active track; tapping it runs hide().
        isActiveButton = AppViews.iconActionButton(context, R.drawable.checkmark_small,
            AppStyle.config.positiveColor) { hide() }
        add(isActiveButton, VerticalAlignment.Center)
        showButton = AppViews.iconActionButton(context, R.drawable.goto_,
            AppStyle.config.positiveColor) { show() }
        add(showButton, VerticalAlignment.Center)
        spacingDp = AppStyle.config.mediumSpaceDp
    }

    fun setup(activeTrackInfo: ActiveTrackInfo?) {
        Log.i(javaClass.name, "**** active track: ${activeTrackInfo?.id}, current id: $activeTrackId")
        // A null activeTrackInfo gives null == path, which is false, so only the show button
        // appears; with id equal to this path only the checkmark appears.
        val areEqual = activeTrackInfo?.id == activeTrackId
        showButton.setVisibleOrGone(!areEqual)
        isActiveButton.setVisibleOrGone(areEqual)
    }
}
