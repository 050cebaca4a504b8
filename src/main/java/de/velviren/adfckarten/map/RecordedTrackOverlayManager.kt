/*
 * Draws the track currently being recorded on an osmdroid map as a rounded polyline, with one
 * marker at its first point and one at its latest point. The three overlays are created and added
 * to the map once, in init. After that only their points, positions and visibility change. A
 * recorder change only schedules a refresh through throttledUpdate, and each update rebuilds the
 * whole point list from the recorder's track. Call dispose to stop observing the recorder.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Paint
import de.ralrolix.androidutilkotlin.ThrottledUpdate
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.withTintColor
import de.ralrolix.kotlinutil.gpx.points
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.tracks.TrackInfo
import de.velviren.adfckarten.tracks.TrackRecorder
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class RecordedTrackOverlayManager(
    val mapView: MapView
) {

    private val _points: MutableList<GeoPoint> = mutableListOf()
    /**
     * Read-only view of the same list, so callers see each rebuild that update makes.
     */
    val points: List<GeoPoint> = _points

    private val context: Context = mapView.context
    private val polyline: Polyline
    private val startMarker: Marker
    private val endMarker: Marker
    private val trackRecorder = TrackRecorder.shared()
    private val throttledUpdate = ThrottledUpdate(5_000) { update() }

    private val recordedTrackObserver: TrackRecorder.Observer

    init {
        polyline = Polyline(mapView).apply {
            color = AppViews.recordedTrackPolylineColor
            width = context.px(7f).toFloat()
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeCap = Paint.Cap.ROUND
            // With no info window, tapping the line opens nothing.
            infoWindow = null
        }
        startMarker = Marker(mapView).apply {
            icon = context.resources.getDrawable(R.drawable.track_start_end)
                .withTintColor(
                    AppViews.trackStartMarkerColor,
                    context.resources
                )
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
        endMarker = Marker(mapView).apply {
            icon = context.resources.getDrawable(R.drawable.track_start_end)
                .withTintColor(
                    AppViews.trackCurrentMarkerColor,
                    context.resources
                )
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }

        recordedTrackObserver = object : TrackRecorder.Observer {
            override fun recordedTrackChanged() {
                throttledUpdate.scheduleUpdate()
            }
        }

        // The overlays are added in this order so both markers are drawn above the line.
        mapView.overlays.add(polyline)
        mapView.overlays.add(startMarker)
        mapView.overlays.add(endMarker)

        // Runs once before the observer is registered, so a recording already in progress shows up
        // at once, as long as the view is attached.
        update()

        trackRecorder.observers.add(recordedTrackObserver)
    }

    fun dispose() {
        trackRecorder.observers.remove(recordedTrackObserver)
    }

    private fun update() {
        if (mapView.windowToken == null) {
            // Skip updates while the map view is not attached to a window
            return
        }

        // Every call starts from scratch. When no recording is running or the track has no points,
        // the list stays empty and all three overlays are hidden, while the markers keep their old
        // positions.
        _points.clear()

        val visible: Boolean
        val trackInfo: TrackInfo? = if (trackRecorder.isRecording) trackRecorder.trackInfo() else null
        if (trackInfo != null
            && trackInfo.track.points().isNotEmpty()
        ) {
            _points += trackInfo.track.points().map { point ->
                GeoPoint(point.latitude, point.longitude)
            }
            startMarker.position = points.first()
            // The last point is the newest one recorded, so the end marker follows the track as
            // points are added.
            endMarker.position = points.last()
            visible = true
        } else {
            visible = false
        }

        // The polyline can throw while it is detached from the map view
        try {
            polyline.setPoints(points)
            polyline.isVisible = visible
            startMarker.setVisible(visible)
            endMarker.setVisible(visible)
        } catch (e: NullPointerException) {
            // The error is only reported, and the map is still invalidated below.
            App.shared.analyticsService.error("recorded-track-overlay-detached", null)
        }
        mapView.invalidate()
    }
}
