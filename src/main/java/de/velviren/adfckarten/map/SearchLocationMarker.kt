/*
 * A map pin for a location search result, titled with the location's name and using an info window
 * supplied by the caller; closeMarker removes it from the map's overlays.
 */
package de.velviren.adfckarten.map

import de.velviren.adfckarten.R
import de.velviren.adfckarten.location_search.LocationSearch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

class SearchLocationMarker(
    location: LocationSearch.Location,
    val mapView: MapView,
    infoWindow: MarkerInfoWindow
) : Marker(mapView), ClosableMarker {

    init {
        icon = mapView.context.resources.getDrawable(R.drawable.marker_location_search)

        // Anchoring at the bottom center places the icon's lower edge on the location.
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        title = location.name
        subDescription = ""

        position = GeoPoint(location.lat.toDouble(), location.lon.toDouble())
        isDraggable = false

        this.infoWindow = infoWindow
        // The info window is centered horizontally and sits a tenth of the icon's height above its
        // top edge.
        setInfoWindowAnchor(.5f, -.1f)
    }

    override fun closeMarker() {
        mapView.overlays.remove(this)
    }
}
