package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

class AspectRatioFrameLayout(context: Context, private val heightToWidthRatio: Float): FrameLayout(context){
    enum class Mode {
        /** Adjust the width to the height */
        ADJUST_WIDTH,
        /** Adjust the height to the width */
        ADJUST_HEIGHT
    }

    /** Whether the view adjusts the width or the height */
    var mode: Mode = Mode.ADJUST_HEIGHT

    /**
     * Adjust the dimensions as specified by [mode].
     * If [mode] is [Mode.ADJUST_HEIGHT], the width should not be wrap_content.
     * If [mode] is [Mode.ADJUST_WIDTH], the height should not be wrap_content.
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec vertical space requirements as imposed by the parent
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when(mode) {
            Mode.ADJUST_HEIGHT -> super.onMeasure(widthMeasureSpec, adjustHeight(widthMeasureSpec, heightMeasureSpec))
            Mode.ADJUST_WIDTH -> adjustWidth(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Adjust the height spec.
     */
    private fun adjustHeight(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        // Throws IllegalStateException unless the parent fixed the width. Under wrap_content or
        // UNSPECIFIED there is no width to derive the height from.
        check (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY){"Unknown width for adjusting height"}

        // Height is width times ratio, rounded. For example, width 300 and ratio 0.5625 gives
        // 168.75, which rounds to 169 px.
        return View.MeasureSpec.makeMeasureSpec((View.MeasureSpec.getSize(widthMeasureSpec) * heightToWidthRatio).roundToInt(), View.MeasureSpec.EXACTLY)
    }

    /**
     * Adjust the width.
     */
    private fun adjustWidth(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Width is height divided by ratio. For example, height 200 and ratio 0.5 gives 400 px.
        // Both sizes are passed on as exact specs, so the children are measured against them.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((height / heightToWidthRatio).roundToInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
