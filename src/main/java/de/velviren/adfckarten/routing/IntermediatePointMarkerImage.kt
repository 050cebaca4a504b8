/*
 * Draws the icon for a numbered intermediate point into a square ARGB bitmap, 48 dp by default. It
 * paints a 9 dp black circle with a 1 dp white outline and the number in bold blue 10 dp text,
 * centred in the bitmap.
 */
package de.velviren.adfckarten.routing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import de.ralrolix.androidutilkotlin.layout.px

internal class IntermediatePointMarkerImage(
    context: Context,
    val number: Int,
    val size: Int = context.px(48f)
) {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

    init {
        val canvas = Canvas(bitmap)
        // The Paint is shared by all instances through the companion, so each init sets every
        // property it uses before drawing.
        paint.isAntiAlias = true

        val radius = context.px(9f).toFloat()

        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        canvas.drawCircle(size / 2f, size / 2f, radius, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.px(1f).toFloat()
        paint.color = Color.WHITE
        canvas.drawCircle(size / 2f, size / 2f, radius, paint)

        paint.style = Paint.Style.FILL
        paint.color = 0xff1c87ff.toInt()
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = context.px(10f).toFloat()
        val bounds = Rect()
        val numberString = number.toString()
        paint.getTextBounds(numberString, 0, numberString.length, bounds)
        // Text bounds are relative to the baseline origin, so subtracting their exact centre moves
        // the glyphs' centre onto the bitmap's centre. For example, with size 48 and a bounds
        // centre of (3, -3.5), the text is drawn at (21, 27.5).
        canvas.drawText(
            numberString, size / 2f - bounds.exactCenterX(),
            size / 2f - bounds.exactCenterY(), paint
        )
    }

    companion object {
        val paint = Paint()
    }
}
