/*
 * A row shows an indeterminate spinner, then a centred column with the route planning title, the
 * computing text and an optional extra message, then a cancel button. render copies the message
 * from a Computing state and hides the label when the message is empty.
 */
package de.velviren.adfckarten.routing

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.velviren.adfckarten.R

internal class ComputingView(context: Context) : RowView(context) {
    /**
     * The default does nothing, and the button reads this property on each click, so the owner may
     * assign it after construction.
     */
    var onCancel: () -> Unit = {}
    private val messageLabel: TextView

    init {
        messageLabel = AppStyle.contentTextView(context, "")
        add(ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
            isIndeterminate = true
        }, VerticalAlignment.Center, 0f)
        add(ColumnView(context).apply {
            add(AppStyle.subtitleTextView(context, context.getString(R.string.route_planning)), HorizontalAlignment.Center, 0f)
            add(AppStyle.contentTextView(context, context.getString(R.string.computing_route)), HorizontalAlignment.Center, 0f)
            add(messageLabel, HorizontalAlignment.Center, 0f)
        }, VerticalAlignment.Center, 1f)
        add(AppStyle.tintedButton(context, R.drawable.cancel) {
            onCancel()
        }, VerticalAlignment.Center, 0f)
    }

    fun render(state: RoutingInfoView.State.Computing) {
        messageLabel.text = state.message
        // An empty message sets the label to gone, so it takes no space under the fixed texts.
        messageLabel.setVisibleOrGone(state.message.isNotEmpty())
    }
}
