/*
 * A draggable map marker for a location item the user saved, showing the item's name and optional
 * thumbnail in the info window it is given. When a drag ends, the new position is reported through
 * onMarkerDraggedTo, and showMarkerInfo forwards to onShowMarkerInfo, so the owner must set both
 * callbacks.
 */
package de.velviren.adfckarten.map

import android.graphics.drawable.BitmapDrawable
import de.velviren.adfckarten.R
import de.velviren.adfckarten.markers.UserLocationItem
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

class UserLocationMarker(val userLocationItem: UserLocationItem, val mapView: MapView, infoWindow: MarkerInfoWindow) :
  Marker(mapView), MarkerWithInfo {

  var onShowMarkerInfo: () -> Unit = {}

  // must be set by the owner before the marker can be dragged
  var onMarkerDraggedTo: (GeoPoint) -> Unit = { throw UnsupportedOperationException() }

  init {
    icon = mapView.context.resources.getDrawable(R.drawable.marker)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    title = userLocationItem.name
    subDescription = ""
    image = userLocationItem.thumbnailImage?.let { BitmapDrawable(mapView.resources, it) }
    position = GeoPoint(userLocationItem.lat, userLocationItem.lon)
    isDraggable = true
    setDragOffset(10f)
    this.infoWindow = infoWindow
    // Centers the info window horizontally and places it slightly above the top of the icon.
    setInfoWindowAnchor(0.5f, -0.1f)
    setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
      override fun onMarkerDragStart(marker: Marker?) {}

      override fun onMarkerDrag(marker: Marker?) {}

      // Only the end of a drag is reported; with the default callback this throws.
      override fun onMarkerDragEnd(marker: Marker?) {
        marker?.let {
          onMarkerDraggedTo(it.position)
        }
      }
    })
  }

  override fun showMarkerInfo() {
    onShowMarkerInfo()
  }

  /**
   * Overridden to do nothing, so calls to it leave the icon set in init in place.
   */
  override fun setDefaultIcon() {
    // do nothing
  }
}
