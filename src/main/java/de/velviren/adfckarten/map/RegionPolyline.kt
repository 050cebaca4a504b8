/*
 * A thin polyline that traces the vertices of one region area and, on a long press, shows a short
 * toast with the region's map id.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.Toast
import de.ralrolix.androidutilkotlin.layout.px
import de.velviren.adfckarten.base.RegionAreas
import de.velviren.adfckarten.misc.AppViews
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

internal class RegionPolyline(
    val context: Context,
    val regionArea: RegionAreas.RegionArea
) : Polyline() {

    init {
        setPoints(
            regionArea.area.vertices.map { GeoPoint(it.latitude, it.longitude) }
        )
        outlinePaint.color = AppViews.regionPolylineColor
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = context.px(1f).toFloat()
    }

    override fun onLongPress(e: MotionEvent, mapView: MapView): Boolean {
        Toast.makeText(context, "On Region: " + regionArea.mapId, Toast.LENGTH_SHORT).show()
        // Returning true marks the long press as handled.
        return true
    }
}
