/*
 * Draws a thin horizontal bar, filled from the left edge in proportion to progressValue, in the
 * style's tint color.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams

class ProgressBarView(context: Context) : View(context) {
    private val paint: Paint = Paint()

    var progressValue: Float = 0.0f
    set(value) {
        field = value
        invalidate()
    }

    init {
        paint.style = Paint.Style.FILL
        paint.color = AppStyle.config.contentTintColor

        ViewLayoutParams(this).heightDp(2.0f)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // progressValue is a fraction of the width: 0.25 on a view 400 px wide fills 100 px, and 0
        // draws nothing.
        canvas.drawRect(0f, 0f, width * progressValue, height.toFloat(), paint)
    }
}
