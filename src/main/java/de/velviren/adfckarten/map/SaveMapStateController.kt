/*
 * Saves the map's center and zoom level to the shared Settings as the user scrolls or zooms, and
 * can move the map back to the saved view. Scroll and zoom events only schedule the write through
 * throttledUpdate; the settings are written in its block, not in the event handlers. restoreState
 * works independently of the listener and can be called whenever the saved view should be applied.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.Settings
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class SaveMapStateController(
    val mapView: MapView
) {

    private val throttledUpdate = ThrottledUpdate(1_000) {
        val mapCenter = mapView.mapCenter
        Settings.shared().lastMapCenter = GeoLocation(mapCenter.latitude, mapCenter.longitude)
        Settings.shared().lastMapZoomScale = mapView.zoomLevelDouble.toFloat()
    }

    private val mapListener: MapListener = object : MapListener {
        override fun onScroll(event: ScrollEvent): Boolean {
            throttledUpdate.scheduleUpdate()
            // Returning false leaves the event unconsumed.
            return false
        }

        override fun onZoom(event: ZoomEvent): Boolean {
            throttledUpdate.scheduleUpdate()
            return false
        }
    }

    init {
        mapView.addMapListener(mapListener)
    }

    fun dispose() {
        throttledUpdate.dispose()
        mapView.removeMapListener(mapListener)
    }

    fun restoreState() {
        val savedMapCenter: GeoLocation? = Settings.shared().lastMapCenter
        val savedMapZoomScale: Float? = Settings.shared().lastMapZoomScale
        // Nothing happens unless both center and zoom were saved; if only one of them was saved,
        // the map keeps its current view.
        if (savedMapCenter != null && savedMapZoomScale != null) {
            val point = GeoPoint(savedMapCenter.latitude, savedMapCenter.longitude)
            mapView.controller.animateTo(point, savedMapZoomScale.toDouble(), null)
        }
    }
}
