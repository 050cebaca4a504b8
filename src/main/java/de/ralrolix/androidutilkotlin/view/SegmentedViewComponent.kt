/*
 * Shows one of several views at a time, chosen by a centred row of title buttons above a container
 * that fills the rest of the column. Each button calls switchTo with its own index. switchTo fires
 * the old segment's onHide, swaps the container's single child, disables the active button and
 * fires the new segment's onShow. The buttons list is declared above init, so it is already built
 * when init calls switchTo(0).
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.setPaddingDp

class SegmentedViewComponent(val context: Context, val segments: List<Segment>) {
    class Segment(val title: String, val view: View, val onShow: () -> Unit = {}, val onHide: () -> Unit = {})

    val view: View
    private val containerView: FrameLayout

    /**
     * Null until the first switchTo, so that first call has no segment to hide and skips onHide.
     */
    private var currentIndex: Int? = null
    private val buttons: List<Button> = segments.mapIndexed { index, segment ->
        button(segment.title) { switchTo(index) }
    }

    init {
        // Controls
        val controls = RowView(context).apply {
            spacingDp = AppStyle.config.largeSpaceDp
            setPaddingDp(
                AppStyle.config.mediumSpaceDp,
                AppStyle.config.smallSpaceDp,
                AppStyle.config.mediumSpaceDp,
                AppStyle.config.smallSpaceDp
            )

            // A flexible space on both sides of the buttons centres them in the row.
            addFlexibleSpace()
            for (button in buttons) add(button)
            addFlexibleSpace()
        }

        // Container
        containerView = FrameLayout(context)

        // Compose
        view = ColumnView(context).apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            add(controls, HorizontalAlignment.Fill)
            add(containerView, HorizontalAlignment.Fill, 1f)
        }

        // Needs at least one segment, because with an empty list segments[0] throws.
        switchTo(0)
    }

    private fun button(title: String, action: () -> Unit): Button {
        return Button(context, null, 0).apply {
            text = title
            textSize = AppStyle.config.mediumTextSize
            setPaddingDp(4f, 4f, 4f, 4f)

            // The first matching state wins, so pressed is checked before enabled. Pressed and
            // disabled buttons both get the tint colour, and enabled ones get the light text
            // colour. The active segment's button is disabled, so it always shows in the tint
            // colour.
            val csl = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_enabled),
                ),
                intArrayOf(
                    AppStyle.config.contentTintColor,
                    AppStyle.config.contentLightTextColor,
                    AppStyle.config.contentTintColor,
                )
            )
            setTextColor(csl)

            // Drop the default minimum button size
            minHeight = 0
            minWidth = 0

            setOnClickListener { action() }
        }
    }

    private fun switchTo(index: Int) {
        val currentIndex = this.currentIndex
        if (currentIndex != null) {
            // Picking the segment that is already active returns early, so no onHide and onShow
            // pair fires and the child is not re-added.
            if (index == currentIndex) return
            segments[currentIndex].onHide()
        }
        this.currentIndex = index

        // The container holds only the active segment's view, so the old view is removed before
        // the new one is added.
        containerView.removeAllViews()
        containerView.addView(segments[index].view, LayoutParamConstants.fillFill)

        // Disabling the active button blocks clicks on it and gives it the tint colour through the
        // colour state list.
        buttons.forEachIndexed { i, button -> button.isEnabled = i != index }
        segments[index].onShow()
    }
}
