/*
 * Creates each numbered intermediate-point marker on first request and caches it, so later calls
 * with the same number return that same instance.
 */
package de.velviren.adfckarten.routing

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class IntermediatePointMarkers(
    val mapView: MapView,
    val controller: RoutingController,
    val infoWindow: RoutingMarkerInfoWindow
) {
    /**
     * Entries are never removed here, so a number keeps its marker for this object's lifetime.
     */
    val cache = mutableMapOf<Int, Marker>()
    fun get(number: Int): Marker {
        val marker = cache[number]
        if (marker != null) return marker
        return IntermediatePointMarker(mapView, number, controller, infoWindow).also {
            cache[number] = it
        }
    }
}
