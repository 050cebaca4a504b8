/*
 * Draws a GPX elevation profile into an Android bitmap: a filled area under the altitude curve,
 * the curve line on top, dashed guide lines every 50 m, metre labels at the right edge and
 * kilometre ticks below. image() builds a DrawingParameters for the requested width, and every
 * draw helper maps profile points to pixels through its convert(). Each image() call makes a fresh
 * DrawingParameters, so changes to the public paints or to elevationMetersToPx take effect on the
 * next call.
 */
package de.ralrolix.androidutilkotlin.gpx

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.gpx.distance
import de.ralrolix.kotlinutil.gpx.maximumPoint
import de.ralrolix.kotlinutil.gpx.minimumPoint
import java.text.DecimalFormat
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Class to create a [Bitmap] to display an elevation profile.
 */
class ElevationProfileImage(
    val context: Context,
    val elevationProfile: ElevationProfile
) {

    /**
     * Text size for both the metre and kilometre labels. DrawingParameters also measures the
     * widest label with this paint to reserve right-hand space and part of the bitmap height.
     */
    var labelPaint: Paint = Paint().apply {
        textSize = context.px(9f).toFloat()
    }

    /**
     * Vertical scale is context.px(50f) per 100 m. If that is 100 px, a 400 m span takes 200 px.
     */
    var elevationMetersToPx: Float = context.px(50f) / 100f

    /**
     * Strokes the profile curve and the distance ticks. Its stroke width also sets the horizontal
     * start offset and the sub-pixel shift applied in convert().
     */
    var linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.BLACK
        strokeWidth = context.px(1f).toFloat()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Dashed light-grey stroke for the horizontal 50 m guide lines.
     */
    private var elevationLinePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
        strokeWidth = context.px(1f).toFloat()
        pathEffect = DashPathEffect(floatArrayOf((context.px(2f)).toFloat(), context.px(4f).toFloat()), 0f)
    }

    var fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.rgb(220, 220, 220)
    }

    private var backgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.argb(0, 240, 240, 240)
    }

    /**
     * The bitmap is 1x1 if the width in pixels is not positive, is over 4096, or there are no
     * points. It is also 1x1 if the derived height exceeds 4096. Otherwise the width is the
     * converted width and the height comes from the elevation span.
     */
    fun image(widthDp: Float): Bitmap {
        val widthPx = context.px(widthDp)

        if (widthPx <= 0 || elevationProfile.points.isEmpty() || widthPx > 4096) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val parameters = DrawingParameters(widthPx)

        val heightPx = parameters.height.roundToInt()

        if(heightPx > 4096) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Drawing order sets the layering: the guide lines go over the fill so they stay visible,
        // and the curve, labels and ticks go over both.
        drawBackground(canvas, parameters)
        canvas.drawPath(profilePath(parameters), fillPaint)
        drawElevationLines(canvas, parameters)
        canvas.drawPath(profileLinePath(parameters), linePaint)
        drawElevationMarkersAndLabels(canvas, parameters)
        drawDistanceMarkers(canvas, parameters)
        return bitmap
    }

    /**
     * Traces the curve, then runs down to the bottom-right and bottom-left corners, which closes a
     * polygon that fills the area under the profile. It indexes points[0], so it relies on image()
     * having rejected empty profiles.
     */
    private fun profilePath(parameters: DrawingParameters): Path {
        return Path().apply {
            val points = elevationProfile.points

            moveTo(this, parameters.convert(points[0]))

            for (i in 1..points.lastIndex) {
                lineTo(this, parameters.convert(points[i]))
            }

            lineTo(this, parameters.bottomRight)
            lineTo(this, parameters.bottomLeft)

            close()
        }
    }

    private fun profileLinePath(parameters: DrawingParameters): Path {
        return Path().apply {
            val points = elevationProfile.points

            moveTo(this, parameters.convert(points[0]))

            for (i in 1..points.lastIndex) {
                lineTo(this, parameters.convert(points[i]))
            }
        }
    }

    /**
     * Declaration order matters here, because Kotlin initializes these properties top to bottom.
     * convert() reads distanceOffset, distanceScale and elevationOffset, so the corner points can
     * only be computed after those three are set.
     */
    inner class DrawingParameters(width: Int) {

        private var leftSpace = 0f
        val distance = elevationProfile.distance()
        /**
         * Rounds down to a hundred after a 10 m margin. For example, a lowest point of 437 m gives
         * 427, and integer division by 100 and times 100 gives 400.
         */
        val minimumElevation: Int =
            ((elevationProfile.minimumPoint().altitude - 10.0).roundToInt() / 100 * 100)
        /**
         * For example, a highest point of 437 m plus 90 gives 527, which becomes 500.
         */
        val maximumElevation: Int =
            ((elevationProfile.maximumPoint().altitude + 90.0).roundToInt() / 100 * 100)
        val labelFormatter = DecimalFormat("0 m")
        val distanceFormatter = DecimalFormat("0 km")
        private val maxLabelBounds = labelBounds(labelFormatter.format(maximumElevation))
        private val labelHeight = maxLabelBounds.height().toFloat()
        private var textHeight = labelHeight + context.px(7f).toFloat()
        private val distanceOffset = (linePaint.strokeWidth) / 2
        private val rightSpace = maxLabelBounds.width() + context.px(6f)
        /**
         * Pixels per metre of distance, taken from the width left after the label column and a 6
         * px gap. A zero-length profile gets scale 0, so every point lands at x = distanceOffset.
         */
        private val distanceScale: Float =
            if (elevationProfile.distance() > 0.0) {
                ((width - leftSpace - rightSpace - context.px(6f)).toDouble() / distance).toFloat()
            } else {
                0f
            }
        private val vAdd = labelHeight / 2f + context.px(16f).toFloat()
        /**
         * The vertical margin vAdd at the top and bottom, plus the plotted elevation span, plus
         * room for the distance labels. For example, a 400..500 m span at 1 px/m adds 100 px.
         */
        val height = 2 * vAdd + (maximumElevation - minimumElevation) * elevationMetersToPx +
                textHeight
        /**
         * Chosen so that minimumElevation maps to y = height - textHeight - vAdd and
         * maximumElevation maps to y = vAdd. Altitude rises upward because y is offset minus
         * scaled altitude.
         */
        private val elevationOffset = height - textHeight - vAdd + minimumElevation * elevationMetersToPx
        val topLeft = convert(ElevationProfile.Point(0.0, 0.0)).apply {
            y = vAdd / 2f
        }
        val topRight = convert(ElevationProfile.Point(distance, 0.0)).apply {
            y = vAdd / 2f
        }
        /**
         * Half a margin below the minimum-elevation line. The fill bottom, the background and the
         * tick tops all use this y.
         */
        val bottom = height - textHeight - vAdd / 2f
        val bottomRight = convert(ElevationProfile.Point(distance, 0.0)).apply { y = bottom }
        val bottomLeft = convert(ElevationProfile.Point(0.0, 0.0)).apply { y = bottom }


        /**
         * Maps a distance in metres and an altitude in metres to canvas pixels, then snaps the
         * result to whole pixels.
         */
        fun convert(p: ElevationProfile.Point): PointF {
            val x0 =
                distanceOffset + distanceScale * p.distance.toFloat()
            val y0 = elevationOffset - elevationMetersToPx * p.altitude.toFloat()

            // Round to whole pixels, shifted by the fractional part of half the stroke width
            val xOff = (linePaint.strokeWidth / 2) - floor((linePaint.strokeWidth / 2)).toFloat()
            val x = Math.rint(x0.toDouble()).toFloat() + xOff
            val y = Math.rint(y0.toDouble()).toFloat() + xOff

            return PointF(x, y)
        }

        /**
         * Bounds are relative to the text baseline, so top is negative.
         */
        fun labelBounds(text: String): Rect {
            val r = Rect()
            labelPaint.getTextBounds(text, 0, text.length, r)
            return r
        }
    }

    private fun drawBackground(canvas: Canvas, parameters: DrawingParameters) {
        val p = Path().apply {
            moveTo(this, parameters.topLeft)
            lineTo(this, parameters.topRight)
            lineTo(this, parameters.bottomRight)
            lineTo(this, parameters.bottomLeft)
            close()
        }
        canvas.drawPath(p, backgroundPaint)
    }

    private fun drawElevationLines(canvas: Canvas, parameters: DrawingParameters) {
        // One dashed line every 50 m across the full distance. Because both ends are multiples of
        // 100, both the minimum and maximum lines are included.
        for(i in parameters.minimumElevation..parameters.maximumElevation step 50) {
            val p0 = parameters.convert(ElevationProfile.Point(0.0, i.toDouble()))
            val p1 = parameters.convert(ElevationProfile.Point(elevationProfile.distance(), i.toDouble()))

            val p = Path().apply {
                moveTo(this, p0)
                lineTo(this, p1)
            }
            canvas.drawPath(p, elevationLinePaint)
        }
    }

    private fun drawElevationMarkersAndLabels(canvas: Canvas, parameters: DrawingParameters) {
        for(i in parameters.minimumElevation..parameters.maximumElevation step 100) {
            val label = parameters.labelFormatter.format(i)

            val bounds = parameters.labelBounds(label)

            val markerPoint = parameters.convert(
                ElevationProfile.Point(elevationProfile.distance(), i.toDouble())
            )

            // Placed 6 px right of the curve's end. Subtracting exactCenterY, which is negative,
            // moves the baseline down so the text is vertically centred on the elevation.
            canvas.drawText(label, markerPoint.x + context.px(6f),
                markerPoint.y - bounds.exactCenterY(), labelPaint)
        }
    }

    private fun drawDistanceMarkers(canvas: Canvas, parameters: DrawingParameters) {
        // Roughly one step per kilometre, at least 1. Every smallerInterval-th step gets a tick,
        // which keeps the count near 20 on long routes.
        val numDistMarks: Int = max((elevationProfile.distance() / 1000.0).roundToInt(), 1)
        val smallerInterval: Int = max(numDistMarks / 20, 1)
        val largerInterval: Int = when {
            numDistMarks > 100 -> 25
            numDistMarks > 50 -> 10
            numDistMarks > 10 -> 5
            else -> 2
        }
        val initial = 1000
        // Counts the kilometre steps to decide which ones get a marker and a label
        var markerIndex = 0
        // Walks whole kilometres up to the rounded distance, so a route under 1000 m gets no
        // ticks. For example, at 45 km the small interval is 2 and the large one is 5. Ticks fall
        // at indexes 1, 3, 5 and so on (2 km, 4 km). Labels need both conditions, which gives
        // index 9 (10 km), 19 (20 km) and so on.
        for (i in initial..elevationProfile.distance().roundToInt() step initial) {
            if (markerIndex % smallerInterval == smallerInterval - 1) {
                val doLabel = (markerIndex % largerInterval == largerInterval - 1)

                val markerPoint = parameters.convert(ElevationProfile.Point(i.toDouble(), 0.0))

                val markerHeight = context.px(if (doLabel) 6f else 3f)

                val p = Path().apply {
                    moveTo(markerPoint.x, parameters.bottom)
                    lineTo(markerPoint.x, parameters.bottom + markerHeight)
                }
                canvas.drawPath(p, linePaint)

                if (doLabel) {
                    val label = parameters.distanceFormatter.format((i / 1000.0))
                    val bounds = parameters.labelBounds(label)
                    // Centred on the tick. Subtracting the negative bounds.top puts the top of the
                    // text 10 px below the bottom line.
                    canvas.drawText(
                        label, markerPoint.x - bounds.exactCenterX(),
                        parameters.bottom + context.px(10f) - bounds.top, labelPaint
                    )
                }
            }
            markerIndex++
        }
    }
}

/**
 * Thin adapters so PointF values from convert() can feed Path calls directly.
 */
internal fun moveTo(path: Path, p: PointF) {
    path.moveTo(p.x, p.y)
}

internal fun lineTo(path: Path, p: PointF) {
    path.lineTo(p.x, p.y)
}
