/*
 * Draws one line across the full width, raised by half the stroke width so the whole stroke stays
 * inside the bounds.
 */
package de.ralrolix.androidutilkotlin.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.shapes.Shape

/**
 * The hairline along the bottom edge, inside the bounds, as ToolBar draws it in top mode.
 */
object BorderShape : Shape() {
    override fun draw(canvas: Canvas, paint: Paint) {
        val border = height - paint.strokeWidth / 2
        canvas.drawLine(0f, border, width, border, paint)
    }
}
