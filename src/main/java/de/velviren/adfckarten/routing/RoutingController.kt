/*
 * Manages an interactive route on an osmdroid map, made of a start point, an end point,
 * intermediate points, and a list of segments between consecutive waypoints. Each public edit runs
 * behind a paywall check and replaces the affected segments with copies that have no computed
 * track. It then calls pointsUpdated, which cancels any running query, refreshes the info panel
 * and overlay, and restarts resumeComputingRoute. That method routes one uncomputed segment at a
 * time, chaining through query callbacks until every segment has a track. It then shows the
 * combined result, and the delegate is notified once until the next cancel.
 */
package de.velviren.adfckarten.routing

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RoundedCornerLayout
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.withPayWall
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.ShopData
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Owns all route state; RoutingOverlay and RoutingInfoView read or drive it through the public
 * members and callbacks.
 */
class RoutingController(
    val mapView: MapView,
    val delegate: Delegate,
) {
    /**
     * Callbacks into the host: the first two serve the paywall, onTrackComputed fires after a
     * complete route, and saveTrack comes from the info view's save action.
     */
    interface Delegate {
        fun showMapDetails(shopData: ShopData, mapDescription: MapDescription)
        fun showSubscriptionOptions()

        fun onTrackComputed(track: Track)

        fun saveTrack(track: Track)
    }

    /**
     * Either end may be null while the route is being built; setEndPoint can fill startPoint_ from
     * the device location.
     */
    var startPoint_: GeoLocation? = null
    var endPoint_: GeoLocation? = null
    private val context = mapView.context

    /**
     * A null trackSegment marks a segment that still needs routing, and resumeComputingRoute looks
     * for exactly that. Edits replace instances instead of mutating them.
     */
    class RoutingSegment(
        val start: GeoLocation,
        val end: GeoLocation,
        val trackSegment: Track.Segment?,
        val warning: RouteQuery.Warning?,
    )

    val overlay = RoutingOverlay(this)

    private val infoView = RoutingInfoView(context)
    val infoViewOverlay = RoundedCornerLayout(context, AppStyle.config.smallCornerRadiusDp).apply {
        setBackgroundColor(AppViews.overlayBackgroundColor)
        addView(infoView, LayoutParamConstants.fillWrap)
    }
    /**
     * The setter keeps the panel content and its visibility in step, so a null state hides the
     * whole overlay.
     */
    private var infoViewState: RoutingInfoView.State? = null
        set(value) {
            field = value
            infoView.state = value
            infoViewOverlay.setVisibleOrGone(value != null)
        }

    /**
     * moveIntermediatePoint and removeIntermediatePoint expect intermediate point n (1-based) to
     * lie between routingSegments[n-1] and routingSegments[n].
     */
    var intermediatePoints: MutableList<GeoLocation> = mutableListOf()
    var routingSegments: MutableList<RoutingSegment> = mutableListOf()
    private var routeQuery: RouteQuery? = null
    /**
     * Starts true and is reset only by cancel, so edits after the first complete route refresh the
     * panel without calling onTrackComputed again.
     */
    private var fireTrackComputed = true

    init {
        infoView.onCancel = { cancel() }
        infoView.onSave = { track -> delegate.saveTrack(track) }
        infoViewOverlay.setVisibleOrGone(false)
    }

    /**
     * On a drag, or when no start exists yet, the start is replaced and only the first segment is
     * rerouted. If there are no segments but an end exists, a single segment is created. Otherwise
     * the old start becomes the first intermediate point and a new first segment is prepended,
     * extending the route backwards.
     */
    fun setStartPoint(coordinate: GeoLocation, isDrag: Boolean) =
        withPayWall(GeoPoint(coordinate.latitude, coordinate.longitude)) {
        if (isDrag || startPoint_ == null) {
            startPoint_ = coordinate
            if (routingSegments.isNotEmpty()) {
                val segment1 = routingSegments[0]
                routingSegments[0] = RoutingSegment(
                    start = coordinate,
                    end = segment1.end,
                    trackSegment = null,
                    warning = null,
                )
            } else if (endPoint_ != null) {
                routingSegments = mutableListOf(RoutingSegment(start = coordinate, end = endPoint_!!, trackSegment = null, warning = null))
            }
        } else {
            intermediatePoints.add(0, startPoint_!!)
            routingSegments.add(
                0,
                RoutingSegment(
                    start = coordinate,
                    end = startPoint_!!,
                    trackSegment = null,
                    warning = null,
                ),
            )
            startPoint_ = coordinate
        }
        pointsUpdated()
    }

    /**
     * Mirrors setStartPoint at the other end, appending the old end as the last intermediate
     * point. The first branch also runs while no start exists.
     */
    fun setEndPoint(coordinate: GeoLocation, isDrag: Boolean) =
        withPayWall(GeoPoint(coordinate.latitude, coordinate.longitude)) {
        if (isDrag || endPoint_ == null || startPoint_ == null) {
            endPoint_ = coordinate
            // Falls back to the current device location; if none is known the start stays null and
            // no segment is created.
            if (startPoint_ == null) {
                startPoint_ = App.shared.locationObservable.location?.let {
                    GeoLocation(it.latitude, it.longitude)
                }
            }
            val lastSegment = routingSegments.lastOrNull()
            if (lastSegment != null) {
                routingSegments[routingSegments.size - 1] = RoutingSegment(
                    start = lastSegment.start,
                    end = coordinate,
                    trackSegment = null,
                    warning = null,
                )
            } else if (startPoint_ != null) {
                routingSegments = mutableListOf(
                    RoutingSegment(
                        start = startPoint_!!,
                        end = coordinate,
                        trackSegment = null,
                        warning = null,
                    ),
                )
            }
        } else {
            intermediatePoints.add(endPoint_!!)
            routingSegments.add(
                RoutingSegment(
                    start = endPoint_!!,
                    end = coordinate,
                    trackSegment = null,
                    warning = null,
                ),
            )
            endPoint_ = coordinate
        }
        pointsUpdated()
    }

    /**
     * Picks the segment nearest to the tap; on ties minByOrNull keeps the first. With no segments
     * it returns early without calling pointsUpdated.
     */
    fun addPoint(location: GeoLocation) = withPayWall(GeoPoint(location.latitude, location.longitude)) {
        val routeSegmentIndex = routingSegments
            .map { it.distance(location) }
            .withIndex()
            .minByOrNull { it.value }
            ?.index
            ?: return@withPayWall
        val segment = routingSegments[routeSegmentIndex]
        val trackSegment = routingSegments[routeSegmentIndex].trackSegment
        val warning = routingSegments[routeSegmentIndex].warning

        val splitResult: Pair<Track.Segment?, Track.Segment?>?
        var splittingCoordinate: GeoLocation? = null

        if (trackSegment != null) {
            // Split tolerance: 30 px on screen, converted to meters
            val dist = context.px(30f).toDouble() * (1.0 / mapView.projection.metersToPixels(1f).toDouble())
            splitResult = trackSegment.splitSegment(location, dist)
            if (splitResult != null) {
                // The new waypoint is the first point of the second half, which is the track point
                // closest to the tap, so it snaps onto the computed route.
                splittingCoordinate = splitResult.second?.points?.firstOrNull()?.let { point ->
                    GeoLocation(
                        point.latitude,
                        point.longitude,
                    )
                }
            }
        } else {
            splitResult = null
        }
        // When the split works, both halves keep the already computed track pieces and the
        // warning, so they need no rerouting.
        if (splitResult != null && splittingCoordinate != null) {
            // Inserting at the segment's index puts the new point between segments
            // routeSegmentIndex and routeSegmentIndex + 1, as move and remove expect.
            intermediatePoints.add(routeSegmentIndex, splittingCoordinate)
            routingSegments[routeSegmentIndex] = RoutingSegment(
                start = splittingCoordinate,
                end = segment.end,
                trackSegment = splitResult.second,
                warning = warning,
            )
            routingSegments.add(
                routeSegmentIndex,
                RoutingSegment(
                    start = segment.start,
                    end = splittingCoordinate,
                    trackSegment = splitResult.first,
                    warning = warning,
                ),
            )
        } else {
            // Without a usable split the tapped location itself becomes the waypoint, and both
            // halves are marked for rerouting.
            intermediatePoints.add(routeSegmentIndex, location)
            routingSegments[routeSegmentIndex] = RoutingSegment(
                start = location,
                end = segment.end,
                trackSegment = null,
                warning = null,
            )
            routingSegments.add(
                routeSegmentIndex,
                RoutingSegment(
                    start = segment.start,
                    end = location,
                    trackSegment = null,
                    warning = null,
                ),
            )
        }
        pointsUpdated()
    }

    /**
     * number is 1-based; out-of-range values throw from the list access. Both segments touching
     * the point lose their tracks.
     */
    fun moveIntermediatePoint(number: Int, location: GeoLocation) =
        withPayWall(GeoPoint(location.latitude, location.longitude)) {
        intermediatePoints[number - 1] = location
        val startSegment = routingSegments[number - 1]
        routingSegments[number - 1] = RoutingSegment(
            start = startSegment.start,
            end = location,
            trackSegment = null,
            warning = null,
        )
        val endSegment = routingSegments[number]
        routingSegments[number] = RoutingSegment(
            start = location,
            end = endSegment.end,
            trackSegment = null,
            warning = null,
        )
        pointsUpdated()
    }

    /**
     * Example: with segments [A→P, P→B] and number 1, P is dropped, A→P is removed, and the
     * remaining P→B is replaced by an unrouted A→B. Unlike the other edits, this runs without a
     * paywall check.
     */
    fun removeIntermediatePoint(number: Int) {
        intermediatePoints.removeAt(number - 1)
        val startSegment = routingSegments[number - 1]
        routingSegments.removeAt(number - 1)
        val endSegment = routingSegments[number - 1]
        routingSegments[number - 1] = RoutingSegment(
            start = startSegment.start,
            end = endSegment.end,
            trackSegment = null,
            warning = null,
        )
        pointsUpdated()
    }

    /**
     * Whatever mapView.withPayWall does with block, a false result only triggers an overlay redraw
     * here.
     */
    private fun withPayWall(point: GeoPoint, block: () -> Unit) {
        if (
            !mapView.withPayWall(
                point = point,
                showMapDetails = { shopData, mapDescription ->
                    delegate.showMapDetails(shopData, mapDescription)
                },
                showSubscriptionOptions = { delegate.showSubscriptionOptions() },
                block = block,
            )
        ) {
            overlay.update()
        }
    }

    /**
     * The running query is cancelled first, so computation restarts from the first segment without
     * a track.
     */
    private fun pointsUpdated() {
        routeQuery?.cancel()
        routeQuery = null
        if (startPoint_ != null && endPoint_ != null) {
            // Both ends set means routing follows, so the panel switches to a computing state with
            // an empty message until progress arrives.
            infoViewState = RoutingInfoView.State.Computing("")
        } else if (startPoint_ != null) {
            infoViewState = RoutingInfoView.State.Message(context.getString(R.string.start_point_set))
        } else if (endPoint_ != null) {
            infoViewState = RoutingInfoView.State.Message(context.getString(R.string.end_point_set))
        } else {
            infoViewState = null
        }
        overlay.update()
        resumeComputingRoute()
    }

    /**
     * With both ends null, pointsUpdated sets a null state and hides the panel. Resetting
     * fireTrackComputed lets the next complete route notify the delegate.
     */
    private fun cancel() {
        startPoint_ = null
        endPoint_ = null
        intermediatePoints.clear()
        routingSegments.clear()
        pointsUpdated()
        fireTrackComputed = true
    }

    /**
     * Runs one query at a time: it starts the first untracked segment and returns. onSuccess
     * stores the result and calls this method again, so segments are filled in list order.
     */
    private fun resumeComputingRoute() {
        if (routingSegments.isEmpty()) {
            return
        }

        for ((i, segment) in routingSegments.withIndex()) {
            if (segment.trackSegment == null) {
                val query = RouteQuery(context, segment.start, segment.end)
                routeQuery = query
                // i and segment are captured when the query starts; the result goes back to that
                // index.
                query.onSuccess = { result, warning ->
                    routingSegments[i] = RoutingSegment(
                        start = segment.start,
                        end = segment.end,
                        trackSegment = result,
                        warning = warning,
                    )
                    overlay.update()
                    resumeComputingRoute()
                }
                // A failure shows the message and ends the chain; the next pointsUpdated starts it
                // again.
                query.onFailure = { errorMessage ->
                    infoViewState = RoutingInfoView.State.Message(errorMessage)
                }
                query.onProgress = { message ->
                    infoViewState = RoutingInfoView.State.Computing(message)
                }
                query.execute()
                return
            }
        }

        val warnings = routingSegments.map { it.warning }
        // No track is null here, because the loop above returns otherwise; filterNotNull only
        // narrows the type.
        val segments = routingSegments.map { it.trackSegment }.filterNotNull()
        infoViewState = RoutingInfoView.State.Ready(segments, warnings.combineWarnings())
        if (fireTrackComputed) {
            delegate.onTrackComputed(Track(null, segments))
            fireTrackComputed = false
        }
    }

    /**
     * Inserting points needs a route between both ends, since addPoint splits existing segments.
     */
    fun canAddPoint(): Boolean = startPoint_ != null && endPoint_ != null
}

/**
 * Splice the segment at the given location into parts <code>from</code> the
 * start of the segment <code>to</code> the given location, and <code>from</code> the
 * given location to the end of the segment.
 *
 * Make sure the location is not farther away <code>from</code> the segment than <code>limit</code>.
 */
fun Track.Segment.splitSegment(at: GeoLocation, limit: Double): Pair<Track.Segment, Track.Segment>? {
    // Compares straight distances from at to every point, passing zero for both altitudes.
    val distances = points.map {
        GeoLocations.distance(at.latitude, at.longitude, it.latitude, it.longitude, 0.0, 0.0)
    }

    // Find the closest point and make sure it is close enough to the original segment
    val (closest) = distances.withIndex().minByOrNull { (_, value) -> value } ?: return null
    // An empty point list also yields null from the minByOrNull above.
    if (distances[closest] > limit) return null

    // Example: for points [p0, p1, p2, p3] with p2 closest, the parts are [p0, p1] and [p2, p3].
    // The closest point starts the second part, and closest = 0 leaves the first part empty.
    val segment1 = Track.Segment(points.subList(fromIndex = 0, toIndex = closest))
    val segment2 = Track.Segment(points.subList(fromIndex = closest, toIndex = points.size))

    return segment1 to segment2
}

/** Find the distance <code>from</code> the given point <code>to</code> this segment. */
fun RoutingController.RoutingSegment.distance(to: GeoLocation): Double {
    // With a computed, non-empty track this is the distance to the nearest track point.
    trackSegment?.points?.minOfOrNull {
        GeoLocations.distance(it.latitude, it.longitude, to.latitude, to.longitude, 0.0, 0.0)
    }?.let { return it }

    val distToStart = GeoLocations.distance(start.latitude, start.longitude, to.latitude, to.longitude, 0.0, 0.0)
    val distToEnd = GeoLocations.distance(end.latitude, end.longitude, to.latitude, to.longitude, 0.0, 0.0)

    // Without a track the distance is the mean of the distances to both ends, for example (400 +
    // 600) / 2 = 500.
    return (distToStart + distToEnd) / 2.0
}

/** A query might have multiple warnings. Find the one with the lowest value. */
fun List<RouteQuery.Warning?>.combineWarnings(): RouteQuery.Warning? {
    // Null entries are ignored; an empty or all-null list gives null.
    return filterNotNull().minByOrNull { it.value() }
}
