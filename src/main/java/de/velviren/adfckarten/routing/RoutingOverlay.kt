/*
 * Draws the planned route on an osmdroid map as one folder overlay. It holds a polyline through
 * the track points of every routing segment, numbered markers for intermediate points, and
 * draggable start and end markers. These pieces are built once in init and reused. update()
 * empties the folder, re-adds whatever the controller's current state calls for, then invalidates
 * the map. Dragging the start or end marker sends its new position back to the controller.
 */
package de.velviren.adfckarten.routing

import android.graphics.Paint
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class RoutingOverlay(val controller: RoutingController) :
    FolderOverlay() {

    private val mapView = controller.mapView
    private val context = mapView.context
    private val polyline: Polyline
    val infoWindow: RoutingMarkerInfoWindow
    private val startMarker: Marker
    private val endMarker: Marker
    private val intermediatePointMarkers: IntermediatePointMarkers

    init {
        // The outline width is 7 converted with px() for the screen density, and joins and caps
        // are rounded. A null info window means tapping the line opens no popup.
        this.polyline = Polyline(mapView).apply {
            outlinePaint.color = AppViews.plannedRouteTrackColor
            outlinePaint.strokeWidth = context.px(7f).toFloat()
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeCap = Paint.Cap.ROUND
            setInfoWindow(null)
        }

        // This one info window is also handed to IntermediatePointMarkers, so intermediate markers
        // share it.
        this.infoWindow = RoutingMarkerInfoWindow(mapView)

        this.startMarker = Marker(mapView).apply {
            icon = context.resources.getDrawable(R.drawable.marker_a)
            // The anchor is centre-bottom, so the bottom edge of the icon sits on the geographic
            // position.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            isDraggable = true
            setDragOffset(10f)
            setInfoWindow(null)
            setPanToView(false)
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker) {}

                // Only the end of a drag is reported, so the controller gets one call per drag and
                // not one per move; the true flag is passed on as given.
                override fun onMarkerDragEnd(marker: Marker) {
                    controller.setStartPoint(
                        GeoLocation(marker.position.latitude, marker.position.longitude), true
                    )
                }

                override fun onMarkerDragStart(marker: Marker) {}

            })
        }

        this.endMarker = Marker(mapView).apply {
            icon = mapView.context.resources.getDrawable(R.drawable.marker_b)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            isDraggable = true
            setDragOffset(10f)
            setInfoWindow(null)
            setPanToView(false)
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker) {}

                override fun onMarkerDragEnd(marker: Marker) {
                    controller.setEndPoint(
                        GeoLocation(marker.position.latitude, marker.position.longitude), true
                    )
                }

                override fun onMarkerDragStart(marker: Marker) {}

            })
        }

        this.intermediatePointMarkers = IntermediatePointMarkers(mapView, controller, infoWindow)
    }


    fun update() {
        // If the folder's item list is null, the overlay is left unchanged and no redraw is
        // requested.
        if (items == null) return

        // The items are copied first because removing from the live list while iterating it would
        // throw ConcurrentModificationException.
        val oldItems = items.toList()
        oldItems.forEach { remove(it); }

        if (controller.routingSegments.isNotEmpty()) {
            val points = ArrayList<GeoPoint>()
            // Points are joined in segment order, so segments with 3 and 4 points give one 7-point
            // line. A segment whose trackSegment is null adds nothing.
            controller.routingSegments.forEach { it.trackSegment?.points?.forEach { points.add(GeoPoint(it.latitude, it.longitude)) } }
            polyline.setPoints(points)
            add(polyline)
        }

        // intermediate markers are numbered starting at 1
        for ((index, pos) in controller.intermediatePoints.withIndex()) {
            // These markers are added after the polyline so they are drawn over it.
            val marker = intermediatePointMarkers.get(index + 1)
            marker.position = GeoPoint(pos.latitude, pos.longitude)
            add(marker)
        }

        // Start and end are added last, so they are drawn above the intermediate markers. An unset
        // point simply leaves its marker out.
        controller.startPoint_?.let {
            startMarker.position = GeoPoint(it.latitude, it.longitude)
            add(startMarker)
        }

        controller.endPoint_?.let {
            endMarker.position = GeoPoint(it.latitude, it.longitude)
            add(endMarker)
        }

        mapView.invalidate()
    }


}
