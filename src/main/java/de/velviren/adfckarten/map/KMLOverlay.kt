/*
 * Draws the KML region areas from shopData over an osmdroid map. For each area whose bounding box
 * overlaps the visible box and whose color is not fully transparent, it strokes the vertex path
 * and, at rounded zoom levels 5 to 10, a centered name label on a background rectangle. Vertices
 * go through one shared GeoPoint and Point into PolygonPainter, which joins consecutive points
 * until endPolygon resets it. Label layouts are built once per map id at a fixed 36 px text size
 * and then scaled on the canvas. Cached layouts keep the name and color they were built with, so
 * invalidate() must run before changes show.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.shop.ShopData

import java.util.EnumSet

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws the outlines of the KML region areas and, at medium zoom levels, their map names as labels.
 */
class KMLOverlay(
    context: Context,
    val content: EnumSet<Content>
) : Overlay() {
    /**
     * While null, draw returns at once and nothing is drawn.
     */
    var shopData: ShopData? = null

    /**
     * Scratch objects reused for every projection in draw; each result must be copied out, as
     * startX and startY are, before the next toPixels call overwrites it.
     */
    private val geoPoint = GeoPoint(0.0, 0.0)
    private val point = Point()
    /**
     * Display density in pixels per dp; it scales referenceSize.
     */
    private val dp2px: Float

    private val textBackgroundPaint: Paint
    /**
     * Keyed by map id; entries are only removed by invalidate().
     */
    private val textLayoutCache = mutableMapOf<String, StaticLayout>()

    /**
     * One shared painter whose first-point state carries over between handlePoint calls, so each
     * area must end with endPolygon.
     */
    private val polygonPainter = PolygonPainter()

    /**
     * Selects which parts draw builds; with an empty set, nothing is drawn.
     */
    enum class Content {
        outline,
        label
    }

    init {
        textBackgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = AppViews.overlayBackgroundColor
        }
        dp2px = context.resources.displayMetrics.density
    }

    fun invalidate() {
        textLayoutCache.clear()
    }

    override fun draw(canvas: Canvas, projection: Projection) {
        val shopData = shopData ?: return
        if (!isEnabled) {
            return
        }

        val clipBounds = projection.boundingBox

        // roundToInt rounds halves up, so zoom 10.4 gives 10 and still shows labels, while 10.5
        // gives 11 and hides them.
        val zoomLevelInt = projection.zoomLevel.roundToInt()

        // Doubles with each zoom level: at zoom 6 and density 2 this is 1 * 2 / 2 = 1; at zoom 8
        // it is 4 * 2 / 2 = 4.
        val referenceSize = 2.0.pow(projection.zoomLevel - 6.0).toFloat() * dp2px / 2f

        canvas.save()

        for (kmlArea in shopData.regionAreas.areas) {
            // Skips areas whose bounding box lies wholly outside the visible box; a box that only
            // touches an edge is skipped as well.
            if (kmlArea.area.minLat >= clipBounds.latNorth ||
                kmlArea.area.maxLat <= clipBounds.latSouth ||
                kmlArea.area.minLon >= clipBounds.lonEast ||
                kmlArea.area.maxLon <= clipBounds.lonWest
            ) {
                continue
            }
            // Unknown map ids fall back to gray; a color with alpha 0 hides both the outline and
            // the label.
            val color = shopData.kmlColorsInfo.colorMap[kmlArea.mapId] ?: Color.GRAY
            if (Color.alpha(color) == 0) {
                continue
            }

            if (content.contains(Content.outline)) {
                // outline
                polygonPainter.paint.color = color
                // Capped at 5 px: at zoom 8 and density 2 the width is 4, and at zoom 9 it would
                // be 8, so it becomes 5.
                polygonPainter.paint.strokeWidth = min(1f * referenceSize, 5f)
                polygonPainter.paint.isAntiAlias = true

                // Segments join consecutive vertices in list order; the painter adds no segment
                // from the last vertex back to the first.
                for (location in kmlArea.area.vertices) {
                    geoPoint.latitude = location.latitude
                    geoPoint.longitude = location.longitude
                    projection.toPixels(geoPoint, point)
                    polygonPainter.handlePoint(canvas, point)
                }
                // Without this reset, the next area's first vertex would be joined to this area's
                // last one.
                polygonPainter.endPolygon()
            }

            if (content.contains(Content.label) && zoomLevelInt in 5..10) {
                // label
                val name = shopData.latestVersionMapDescriptionWithId(kmlArea.mapId)?.name
                if (name != null) {
                    // With referenceSize 4, the scale is 0.5, so the 36 px layout text is drawn 18
                    // px tall.
                    val labelSize = referenceSize / 8f

                    // Unscaled wrap width: names wider than 400 px at 36 px text break into
                    // several centered lines before scaling.
                    val textWidth = 400
                    val layout = textLayoutCache[kmlArea.mapId] ?: run {
                        val textPaint = TextPaint().apply {
                            typeface = Typeface.DEFAULT_BOLD
                            this.color = color
                            textSize = 36f
                        }
                        StaticLayout(
                            /* text = */ name,
                            /* paint = */ textPaint,
                            /* width = */ textWidth,
                            /* align = */ Layout.Alignment.ALIGN_CENTER,
                            /* spacingmult = */ 1f,
                            /* spacingadd = */ 0f,
                            /* includepad = */ false,
                        ).also {
                            textLayoutCache[kmlArea.mapId] = it
                        }
                    }

                    // The label centers on the projected bounding box; the midpoint is the same
                    // whichever corner projects to the larger y.
                    geoPoint.latitude = kmlArea.area.minLat
                    geoPoint.longitude = kmlArea.area.minLon
                    projection.toPixels(geoPoint, point)
                    val startX = point.x
                    val startY = point.y

                    geoPoint.latitude = kmlArea.area.maxLat
                    geoPoint.longitude = kmlArea.area.maxLon
                    projection.toPixels(geoPoint, point)
                    val endX = point.x
                    val endY = point.y

                    // rect representing the label's computed size
                    val actualWidth = layout.actualWidth() * labelSize
                    // Uses the widest line rather than the full 400 px, so the background fits the
                    // text itself.
                    val centerX = (startX + endX) / 2
                    val centerY = (startY + endY) / 2
                    val rectLeft = centerX - actualWidth / 2
                    val rectTop = centerY - layout.height * labelSize / 2
                    val rectRight = centerX + actualWidth / 2
                    val rectBottom = centerY + layout.height * labelSize / 2

                    // background rect
                    canvas.drawRect(
                        rectLeft - referenceSize * 2.5f,
                        rectTop - referenceSize * 1.25f,
                        rectRight + referenceSize * 2.5f,
                        rectBottom + referenceSize * 1.25f,
                        textBackgroundPaint
                    )

                    // draw text, centered on the full layout width
                    layout.draw(
                        canvas = canvas,
                        x = centerX - layout.width * labelSize / 2,
                        y = rectTop,
                        scale = labelSize
                    )
                }
            }
        }
        canvas.restore()
    }

    private class PolygonPainter {
        val paint: Paint
        private var isFirst = true
        private val lastPoint = Point()

        init {
            paint = Paint().apply {
                color = Color.GRAY
                style = Paint.Style.STROKE
                strokeWidth = 5f
            }
        }

        /**
         * The first point is only stored; each later point draws a line from the stored point and
         * then replaces it.
         */
        fun handlePoint(canvas: Canvas, point: Point) {
            if (isFirst) {
                lastPoint.set(point.x, point.y)
                isFirst = false
            } else {
                canvas.drawLine(
                    lastPoint.x.toFloat(),
                    lastPoint.y.toFloat(),
                    point.x.toFloat(),
                    point.y.toFloat(),
                    paint,
                )
                lastPoint.set(point.x, point.y)
            }
        }

        fun endPolygon() {
            isFirst = true
        }
    }
}

/**
 * Translates before scaling, so x and y are unscaled pixels while the block draws in scaled units.
 */
private inline fun Canvas.withTranslationAndScale(
    x: Float,
    y: Float,
    scale: Float,
    block: Canvas.() -> Unit
) {
    save()
    translate(x, y)
    scale(scale, scale)
    block()
    restore()
}

private fun StaticLayout.draw(canvas: Canvas, x: Float, y: Float, scale: Float) {
    canvas.withTranslationAndScale(x, y, scale) {
        draw(canvas)
    }
}

// Widest line of the layout, at least 0
private fun StaticLayout.actualWidth(): Float {
    var maxWidth = 0f
    for (line in 0 until lineCount) {
        maxWidth = max(maxWidth, getLineWidth(line))
    }
    return maxWidth
}
