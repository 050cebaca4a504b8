/*
 * A draggable osmdroid marker for one numbered intermediate routing point, with an icon from
 * IntermediatePointMarkerImage. When a drag ends it reports the new position to the controller
 * under its number, and removePoint asks the controller to remove that number.
 */
package de.velviren.adfckarten.routing

import android.graphics.drawable.BitmapDrawable
import de.ralrolix.kotlinutil.gis.GeoLocation
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class IntermediatePointMarker(
    mapView: MapView,
    val number: Int,
    val controller: RoutingController,
    val infoWindow_: RoutingMarkerInfoWindow
) : Marker(mapView) {
    private val context = mapView.context

    init {
        icon = BitmapDrawable(
            context.resources,
            IntermediatePointMarkerImage(context, number).bitmap
        )
        // The icon draws its circle at the bitmap's centre, so a centre anchor puts the circle on
        // the geo position.
        setAnchor(ANCHOR_CENTER, ANCHOR_CENTER)
        infoWindow = infoWindow_
        isDraggable = true
        dragOffset = 10f
        // Tapping the marker does not pan the map to it.
        setPanToView(false)
        setOnMarkerDragListener(object : OnMarkerDragListener {
                // Only the end of a drag is reported, so the controller gets one move per drag and
                // not one per movement.
                override fun onMarkerDragEnd(marker: Marker) {
                    controller.moveIntermediatePoint(
                        number,
                        GeoLocation(marker.position.latitude, marker.position.longitude)
                    )
                }

                override fun onMarkerDrag(marker: Marker) {}

                override fun onMarkerDragStart(marker: Marker) {}
            }
        )
    }

    fun removePoint() {
        controller.removeIntermediatePoint(number)
    }
}
