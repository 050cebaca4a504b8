/*
 * Draws a rounded rectangle filled with one color and outlined in another, shrunk inward from the
 * shape bounds by a per-side inset. It ignores the paint passed to draw and uses its own two
 * paints.
 */
package de.ralrolix.androidutilkotlin.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.shapes.RectShape
import androidx.annotation.ColorInt

internal class RoundRectBorderShape(
    private val inset: RectF,
    private val radius: Float,
    private val _strokeWidth: Float,
    @ColorInt private val backgroundColor: Int,
    @ColorInt private val borderColor: Int
) : RectShape() {

    private val borderRect = RectF()

    private val backgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        color = backgroundColor
    }
    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        this.strokeWidth = _strokeWidth
        color = borderColor
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // Example: bounds 0 to 100 wide with left inset 4 and right inset 6 give 4 to 94.
        borderRect.set(rect())
        borderRect.left += inset.left
        borderRect.right -= inset.right
        borderRect.top += inset.top
        borderRect.bottom -= inset.bottom

        // The fill is drawn first so the stroke stays on top.
        canvas.drawRoundRect(borderRect, radius, radius, backgroundPaint)
        canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
    }
}
