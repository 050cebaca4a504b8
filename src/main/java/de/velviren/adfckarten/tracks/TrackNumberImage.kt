/*
 * Draws a track-number badge once, at construction, into a square ARGB bitmap. It paints a
 * horizontal band, a filled disc with a one-pixel ring, and the number in bold at the centre.
 * Every instance uses one shared Paint, so each property a step needs is set before that step
 * draws.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import de.ralrolix.androidutilkotlin.layout.px

/**
 * Image showing the specified track [number] in a circle, with the specified [size].
 */
class TrackNumberImage(context: Context, val number: Int, val size: Int = context.px(48f)) {

    val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

    init {
        val c = Canvas(bitmap)

        paint.isAntiAlias = true

        // Create the background bar
        paint.style = Paint.Style.FILL
        paint.color = 0xFFF1ABC8.toInt()
        // The band spans the full width and the middle third of the height; for a size of 48 this
        // is 16 to 32.
        var r = RectF(0f, size / 3f, size.toFloat(),  size - size.toFloat() / 3)
        c.drawRect(r, paint)

        // Create the circle with its colored ring
        val radius = size * 16f / 48f
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        c.drawCircle(size / 2f, size / 2f, radius, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.px(1f).toFloat()
        paint.color = 0xFFDF001D.toInt()
        c.drawCircle(size / 2f, size / 2f, radius, paint)

        // Add the number
        paint.style = Paint.Style.FILL
        paint.color = 0xFFDF001D.toInt()
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = size * 20f / 48f
        val rect = Rect()
        val str = number.toString()
        paint.getTextBounds(str, 0, str.length, rect)
        // The text bounds are measured relative to the baseline, so subtracting their exact centre
        // puts the glyphs' visual centre at the bitmap centre.
        c.drawText(str, size / 2f - rect.exactCenterX(), size / 2f - rect.exactCenterY(), paint)
    }

    companion object {
        /**
         * This Paint keeps whatever state the previous badge left on it.
         */
        val paint = Paint()
    }
}
