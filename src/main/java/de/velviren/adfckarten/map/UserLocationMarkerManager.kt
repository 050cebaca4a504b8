/*
 * Keeps one map overlay marker per item of the shared user-locations store. Construction builds
 * the markers and registers a change handler: a whole-list change rebuilds every marker, while a
 * single-item change swaps only that item's marker. Both paths close an info window that is open
 * on a replaced marker and reopen it on the replacement. Call dispose to unregister the handler,
 * and set onMarkerDraggedTo before any marker can be dragged.
 */
package de.velviren.adfckarten.map

import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

class UserLocationMarkerManager(
    val mapView: AppMapView,
    val infoWindow: MarkerInfoWindow,
    val showMarkerInfo: (UserLocationItem) -> Unit
) {
    val userLocations = UserLocationsStore.shared()

    private val userLocationsChangeHandler =
        object : UserLocationsStore.ChangeHandler {
            override fun itemsChanged() = updateMarkers()
            override fun itemChanged(item: UserLocationItem) = updateMarker(item)
        }

    private val markers = mutableListOf<UserLocationMarker>()
    /**
     * The default throws. Each marker's drag callback reads this property at drag time, so a later
     * assignment also reaches markers that already exist.
     */
    var onMarkerDraggedTo: (UserLocationMarker, GeoPoint) -> Unit =
        { _, _ -> throw UnsupportedOperationException() }

    init {
        // The markers are built before the handler is registered, so the handler only sees changes
        // made after construction.
        updateMarkers()
        userLocations.observers.add(userLocationsChangeHandler)
    }

    fun dispose() {
        userLocations.observers.remove(userLocationsChangeHandler)
    }

    private fun updateMarkers() {
        // While the map is detached, changes are ignored and the markers stay stale until the next
        // change arrives.
        if (mapView.isDetached) return

        // Id of the marker whose info window was open, so it can be reopened after rebuilding
        var preservedMarker: String? = null;

        for (marker in markers) {
            if (infoWindow.isOpen && infoWindow.markerReference == marker) {
                // The id is kept rather than the marker, because the marker object is about to be
                // discarded.
                preservedMarker = marker.userLocationItem.id
                infoWindow.close()
            }
            mapView.overlays.remove(marker)
        }

        markers.clear()

        for (item in userLocations.items) {
            val newMarker = userLocationMarker(item)
            markers.add(newMarker)
            mapView.overlays.add(newMarker)

            // Markers are matched by item id because every marker here is newly created.
            if (preservedMarker == newMarker.userLocationItem.id)
                newMarker.showInfoWindow()
        }

        mapView.invalidate()
    }

    private fun updateMarker(item: UserLocationItem) {
        if (mapView.isDetached) return

        // An id not found here is ignored, so new items only appear through itemsChanged.
        val idx = markers.indexOfFirst { it.userLocationItem.id == item.id }
        if (idx >= 0) {
            val oldMarker = markers.removeAt(idx)
            var wasInfoShown = false
            if (infoWindow.isOpen && infoWindow.markerReference == oldMarker) {
                infoWindow.close()
                wasInfoShown = true
            }

            val newMarker = userLocationMarker(item)
            mapView.overlays.remove(oldMarker)
            // The marker keeps its index in markers, but overlays.add appends it to the end of the
            // overlay list.
            markers.add(idx, newMarker)
            mapView.overlays.add(newMarker)
            if (wasInfoShown) newMarker.showInfoWindow()

            mapView.invalidate()
        }
    }

    private fun userLocationMarker(item: UserLocationItem): UserLocationMarker {
        val marker = UserLocationMarker(item, mapView, infoWindow)
        marker.onShowMarkerInfo = { showMarkerInfo(item) }
        marker.onMarkerDraggedTo = { position -> onMarkerDraggedTo(marker, position) }
        return marker
    }
}
