/*
 * A drawable that fills a small triangular arrow in the content background color. The triangle
 * path is rebuilt whenever the bounds change. Its coordinates come only from the tip (arrowX,
 * arrowY) and offset, not from the bounds. draw clears the canvas to transparent and paints that
 * path. Alpha, color and color filter are all applied to the one Paint.
 */
package de.ralrolix.androidutilkotlin.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import de.ralrolix.androidutilkotlin.AppStyle

internal class BackgroundDrawable(
    val arrowDirection: ArrowDirection,
    val arrowX: Int,
    val arrowY: Int,
    val offset: Int
) : ColorDrawable() {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // The starting fill color is read from the global style at construction time, and setColor
        // can replace it later.
        mPaint.color = AppStyle.config.contentBackgroundColor
    }

    /**
     * Starts as an empty Path, so before the first bounds change draw paints nothing visible.
     */
    private var mPath: Path? = Path()

    enum class ArrowDirection {
        left, right, top, bottom
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updatePath(bounds)
    }

    /**
     * Builds a new Path on each call and stores it in mPath. The base corners lie offset pixels
     * from the tip, on the opposite side from the direction the arrow points.
     */
    @Synchronized
    private fun updatePath(bounds: Rect) {
        val path = Path()
        mPath = path
        when(arrowDirection) {
            // The arrow points left. For example, tip (10,20) with offset 5 gives base corners
            // (15,15) and (15,25).
            ArrowDirection.left -> {
                path.moveTo(arrowX.toFloat(), arrowY.toFloat())
                path.lineTo((arrowX + offset).toFloat(), (arrowY - offset).toFloat())
                path.lineTo((arrowX + offset).toFloat(), (arrowY + offset).toFloat())
                path.close() // no need to close
            }
            // The arrow points right. This mirrors left, with the base at arrowX - offset.
            ArrowDirection.right -> {
                path.moveTo(arrowX.toFloat(), arrowY.toFloat())
                path.lineTo((arrowX - offset).toFloat(), (arrowY - offset).toFloat())
                path.lineTo((arrowX - offset).toFloat(), (arrowY + offset).toFloat())
                path.close() // no need to close
            }
            // The arrow points up. The base lies offset below the tip and spans arrowX ± offset.
            ArrowDirection.top -> {
                path.moveTo(arrowX.toFloat(), arrowY.toFloat())
                path.lineTo((arrowX - offset).toFloat(), (arrowY + offset).toFloat())
                path.lineTo((arrowX + offset).toFloat(), (arrowY + offset).toFloat())
                path.close() // no need to close
            }
            // The arrow points down. The base lies offset above the tip.
            ArrowDirection.bottom -> {
                path.moveTo(arrowX.toFloat(), arrowY.toFloat())
                path.lineTo((arrowX - offset).toFloat(), (arrowY - offset).toFloat())
                path.lineTo((arrowX + offset).toFloat(), (arrowY - offset).toFloat())
                path.close() // no need to close
            }
        }

    }

    override fun draw(canvas: Canvas) {
        // SRC mode overwrites every pixel in the clip with transparent, so only the triangle
        // remains painted.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
        // Rebuilds only when mPath is null. In the normal case onBoundsChange has already set it.
        mPath ?: updatePath(bounds)
        canvas.drawPath(mPath!!, mPaint)
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
    }

    override fun setColor(color: Int) {
        mPaint.color = color
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
