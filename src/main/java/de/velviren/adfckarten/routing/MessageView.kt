/*
 * Shows a route-planning status message next to a cancel button. The title and message sit
 * centered in a column that takes the row's remaining width, and render only replaces the message
 * text from a Message state.
 */
package de.velviren.adfckarten.routing

import android.content.Context
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.velviren.adfckarten.R

internal class MessageView(context: Context) : RowView(context) {
    /**
     * The button's lambda reads this at tap time, so assigning it after construction still takes
     * effect.
     */
    var onCancel: () -> Unit = {}

    private val messageLabel = AppStyle.contentTextView(context, "")

    init {
        val column = ColumnView(context)
        column.spacingDp = mediumSpaceDp
        column.add(AppStyle.subtitleTextView(context, context.getString(R.string.route_planning)), HorizontalAlignment.Center, 0f)
        column.add(messageLabel, HorizontalAlignment.Center, 0f)

        add(column, VerticalAlignment.Center, 1f)
        add(AppStyle.tintedButton(context, R.drawable.cancel) { onCancel() }, VerticalAlignment.Center, 0f)
    }

    fun render(state: RoutingInfoView.State.Message) {
        messageLabel.text = state.message
    }
}
