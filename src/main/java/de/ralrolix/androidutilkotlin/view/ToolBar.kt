/*
 * A row with toolbar colours and page-margin side padding that lays out a replaceable set of item
 * views and draws a thin border line along one edge. Assigning items clears the row and rebuilds
 * it. mode picks which edge gets the line. The bar implements ViewStyle, so views inside it find
 * its text and tint colours through style().
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.px

open class ToolBar(context: Context, val mode: Mode) : RowView(context), ViewStyle {
    enum class Mode {
        top,
        bottom
    }

    /**
     * The stroke is 1 dp wide in pixels. draw offsets the line by half that width so the whole
     * stroke stays inside the view.
     */
    private val borderPaint: Paint = Paint().apply {
        color = AppStyle.config.toolbarBorderColor
        strokeWidth = context.px(1f).toFloat()
        style = Paint.Style.STROKE
    }

    final override val foregroundColor: Int
    final override val tintColor: Int

    var items: Array<View> = arrayOf()
        set(value) {
            field = value
            setup()
        }

    init {
        setBackgroundColor(AppStyle.config.toolbarBgColor)

        val margin = context.px(AppStyle.config.pageMarginDp)
        setPadding(margin, 0, margin, 0)

        spacingDp = AppStyle.config.largeSpaceDp

        foregroundColor = AppStyle.config.toolbarTextColor
        tintColor = AppStyle.config.toolbarTintColor
    }

    private fun setup() {
        // Clears the old items first so that reassigning items never leaves duplicate views.
        removeAllViews()
        for (it in items) {
            add(
                it,
                VerticalAlignment.Center,
                RowView.flex(it)
            )
        }
    }

    /**
     * bottom mode draws the line along the top edge and top mode along the bottom edge. With 1 dp
     * = 3 px, the line's centre sits at y = 1.5 or at height - 1.5.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (mode == Mode.bottom) {
            val border = borderPaint.strokeWidth / 2
            canvas.drawLine(0f, border, width.toFloat(), border, borderPaint)
        }
        if (mode == Mode.top) {
            val border = height - borderPaint.strokeWidth / 2
            canvas.drawLine(0f, border, width.toFloat(), border, borderPaint)
        }
    }
}
