/*
 * Shows a planned route's total distance and estimated duration, with save and cancel buttons in
 * one row and an optional warning line below. render derives both figures from the Ready state's
 * track segments and shows or hides the warning label depending on whether the state carries a
 * warning. onSave and onCancel are read when their buttons are tapped, so they can be set after
 * construction.
 */
package de.velviren.adfckarten.routing

import android.annotation.SuppressLint
import android.content.Context
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.kotlinutil.SimpleFormatting
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.join
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class ReadyView(context: Context) : ColumnView(context) {

    var onSave: () -> Unit = {}
    var onCancel: () -> Unit = {}
    val infoLabel = AppStyle.contentTextView(context, "10km, 20min")
    val warningLabel = AppStyle.contentTextView(context, "Warning").also {
        it.setTextColor(AppStyle.config.warningColor)
    }

    init {
        spacingDp = mediumSpaceDp
        val row = RowView(context)
        row.spacingDp = mediumSpaceDp
        val column = ColumnView(context)
        column.spacingDp = mediumSpaceDp
        column.add(AppStyle.subtitleTextView(context, context.getString(R.string.planned_route)), HorizontalAlignment.Left, 0f)
        column.add(infoLabel, HorizontalAlignment.Left, 0f)
        row.add(column, VerticalAlignment.Center, 1f)
        row.add(AppStyle.textButton(context, R.string.save, action = { onSave() }), VerticalAlignment.Center, 0f)
        row.add(AppStyle.tintedButton(context, R.drawable.cancel) { onCancel() }, VerticalAlignment.Center, 0f)

        this.add(row, HorizontalAlignment.Fill, 0f)
        this.add(warningLabel, HorizontalAlignment.Fill, 0f)
    }

    fun render(state: RoutingInfoView.State.Ready) {
        // Adds up the distances of all segments, so with no segments the total is 0 and both
        // distance and duration show zero.
        val distance = state.trackSegments.map { it.distance() }.sum()
        // Estimated travel time from the total distance and the configured speed
        val duration = distance / Config.shared.routing.estimatedSpeed
        val distanceString = SimpleFormatting.formatDistanceInMeters(distance)
        // The quotient is passed as seconds: for example, 10000 at an estimatedSpeed of 5 gives
        // 2000.0, which is rounded to 2000 seconds.
        val durationString = SimpleFormatting.formatDurationInSeconds(duration.roundToInt())
        infoLabel.text = listOf(distanceString, durationString).join(", ")

        val warning = state.warning
        if (warning != null) {
            // The when covers both Warning values, so any non-null warning sets a text before the
            // label is shown.
            when (warning) {
                RouteQuery.Warning.needsCarrying -> warningLabel.setText(R.string.route_warning_needs_carrying)
                RouteQuery.Warning.needsPushing -> warningLabel.setText(R.string.route_warning_needs_pushing)
            }
            warningLabel.setVisibleOrGone(true)
        } else {
            // Gone rather than invisible, so the label takes no space in the column when there is
            // no warning.
            warningLabel.setVisibleOrGone(false)
        }
    }

}
