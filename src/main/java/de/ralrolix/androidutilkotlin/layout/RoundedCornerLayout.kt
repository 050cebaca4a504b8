package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout

/**
 * A [FrameLayout] that draws rounded corners
 */
class RoundedCornerLayout(context: Context, cornerRadiusDp: Float = 4f) : FrameLayout(context) {
    /**
     *  The size of the corner radius, default is 4 DP
     */
    var mCornerRadius: Float = 0.0f

    /**
     * The path of clipping the view
     */
    lateinit var mPath: Path

    init {
        mCornerRadius = context.px(cornerRadiusDp).toFloat()
        // Without this, a ViewGroup's draw() can be skipped, and the clip would never apply.
        setWillNotDraw(false)
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // mPath must already be set by onSizeChanged before this runs.
        canvas.clipPath(mPath)
        super.draw(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilt on every size change, e.g. 200×100 px with a 4 dp radius at density 2 gives 8 px
        // corners.
        val f = RectF(0.0f, 0.0f, w.toFloat(), h.toFloat())
        mPath = Path()
        mPath.addRoundRect(f, mCornerRadius, mCornerRadius, Path.Direction.CW)
        mPath.close()
    }
}
