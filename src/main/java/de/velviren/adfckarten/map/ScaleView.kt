/*
 * Draws a scale bar below a distance label and keeps both matched to the map's current zoom. On
 * each zoom event, update picks a round distance just above what 64 dp covers, sets the label
 * text, converts that distance back to a bar width, and requests a redraw and a new layout.
 * onMeasure then sizes the view exactly to the bar plus side padding, and draw paints the bar as a
 * bracket along the bottom edge.
 */
package de.velviren.adfckarten.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.FrameLayout
import android.widget.TextView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.kotlinutil.SimpleFormatting
import org.osmdroid.events.MapAdapter
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView
import kotlin.math.roundToInt

/**
 * A dynamic scale bar that changes according to the map projection.
 */
class ScaleView(val mapView: MapView) : FrameLayout(mapView.context) {
    private val minWidthDp: Float = 64f
    private val barHeightDp = 4f
    private val barHeightPx = context.px(barHeightDp)
    private val labelView: TextView
    private var barWidthPx = 0
    private val barPaint: Paint

    init {
        labelView = AppStyle.smallContentTextView(mapView.context, "Test")

        mapView.addMapListener(object : MapAdapter() {
            override fun onZoom(event: ZoomEvent): Boolean {
                update()
                return false
            }
        })

        addView(labelView, LayoutParamConstants.fillFill)
        setWillNotDraw(false) // needed so that `draw` is called for this layout

        // finish init
        update()

        AppStyle.config.smallSpaceDp.let { padding ->
            this.setPaddingDp(padding, padding, padding, padding + barHeightDp)
            labelView.setPaddingDp(padding, 0f, 0f, 0f)
        }

        barPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = context.px(1f).toFloat()
        }
    }

    private fun update() {
        // adjust scalebar according to zoom level
        val meterMax = this.px(minWidthDp).toDouble() * metersPerPx()
        // The step is 10 km, 1 km, 500 m or 100 m, chosen by the distance the minimum width
        // covers.
        val niceRoundedMeter =
            when {
                meterMax > 10_000 -> 10_000
                meterMax > 1_000 -> 1_000
                meterMax > 500 -> 500
                else -> 100
            }
        // Integer division rounds down to a whole step, and then one step is added, so the bar is
        // always longer than meterMax rounded to whole meters. Example: if 64 dp spans 128 px at
        // 20 m per px, meterMax is 2560, the step is 1000, and the bar shows 3000 m.
        val barMeters = (meterMax.roundToInt() / niceRoundedMeter * niceRoundedMeter + niceRoundedMeter)
        labelView.text = SimpleFormatting.formatDistanceInMeters(barMeters.toDouble())

        val barWidthDp = widthDpForMeters(barMeters.toDouble())
        barWidthPx = mapView.px(barWidthDp)
        invalidate()
        requestLayout()
    }

    private fun widthDpForMeters(meters: Double): Float {
        val px: Double = meters / metersPerPx()
        return this.dp(px.roundToInt())
    }

    private fun metersPerPx(): Double {
        val oneMeterInPx: Float = mapView.projection.metersToPixels(1f)
        // The inverse of how many pixels one meter spans in the current projection.
        return 1 / oneMeterInPx.toDouble()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val barLeft = this.px(AppStyle.config.smallSpaceDp)
        val leftf = barLeft.toFloat()
        val rightf = (barLeft + barWidthPx).toFloat()
        val topf = (height - barLeft - barHeightPx).toFloat()
        val bottomf = (height - barLeft).toFloat()
        // The left tick, the bottom line and the right tick together form an open bracket that is
        // barWidthPx wide and barHeightPx high, inset by the small-space padding.
        canvas.drawLine(leftf, topf, leftf, bottomf, barPaint)
        canvas.drawLine(leftf, bottomf, rightf, bottomf, barPaint)
        canvas.drawLine(rightf, topf, rightf, bottomf, barPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val padding = this.px(AppStyle.config.smallSpaceDp)
        // The parent's width spec is ignored, so the view is always exactly as wide as the bar
        // plus padding on both sides.
        val desiredWidth = barWidthPx + 2 * padding
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
            heightMeasureSpec
        )
    }
}
