/*
 * Draws a GPX track on an osmdroid map: each non-empty segment becomes a rounded polyline, and two
 * tinted markers sit on the first and last point. Everything drawn lives in one folder overlay
 * that is added to the map once, at construction. Assigning track clears that folder, rebuilds it
 * and repaints the map, so reassigning the same track just redraws it. points holds the track's
 * points as GeoPoints, and is empty while no track is set.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Paint
import de.ralrolix.androidutilkotlin.withTintColor
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.points
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

class TrackOverlayManager(val mapView: MapView) {

  private val context = mapView.context
  var points = listOf<GeoPoint>()
    private set
  var track: Track? = null
    set(value) {
      field = value
      update()
    }

  private val overlay = FolderOverlay()

  private val startMarker = Marker(mapView).apply {
    icon = context.resources.getDrawable(R.drawable.track_start_end).withTintColor(AppViews.trackStartMarkerColor, context.resources)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
  }
  private val endMarker = Marker(mapView).apply {
    icon = context.resources.getDrawable(R.drawable.track_start_end).withTintColor(AppViews.trackEndMarkerColor, context.resources)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
  }

  init {
    mapView.overlays.add(overlay)
    update()
  }

  private fun update() {
    // Without an item list there is nothing to clear or fill, so update returns without redrawing.
    if (overlay.items == null) {
      return
    }
    // Removes from a copy, because removing while iterating the live item list itself would modify
    // it mid-loop.
    overlay.items.toList().forEach(overlay::remove)
    track?.let {
      it.segments.forEach { segment ->
        if (segment.points.size > 0) {
          Polyline(mapView).apply {
            color = AppViews.trackPolylineColor
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeCap = Paint.Cap.ROUND
            width = context.px(7f).toFloat()
            setPoints(segment.points.map { p -> GeoPoint(p.latitude, p.longitude) })
            // No info window, so tapping the line opens no popup.
            infoWindow = null
            overlay.add(this)
          }
        }
      }

      // Markers come from points(), not from the segments, so they are shown whenever points()
      // returns anything.
      this.points = it.points().map { p -> GeoPoint(p.latitude, p.longitude) }
      if (points.size > 0) {
        startMarker.position = points.first()
        endMarker.position = points.last()
        overlay.add(startMarker)
        overlay.add(endMarker)
      }
    } ?: run {
      // With no track, the folder stays empty after the clear above and points is reset.
      this.points = listOf()
    }
    mapView.invalidate()
  }

}
