package de.velviren.adfckarten.routing

import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.ralrolix.kotlinutil.gpx.Track

/**
 * Splice the segment at the given location into parts <code>from</code> the
 * start of the segment <code>to</code> the given location, and <code>from</code> the
 * given location to the end of the segment.
 *
 * Make sure the location is not farther away <code>from</code> the segment than <code>limit</code>.
 */
fun Track.Segment.splitSegment(at: GeoLocation, limit: Double): Pair<Track.Segment, Track.Segment>? {
    // One distance per point; an empty segment gives no minimum below, so the function returns
    // null.
    val distances = points.map {
        GeoLocations.distance(at.latitude, at.longitude, it.latitude, it.longitude, 0.0, 0.0)
    }

    // Find the closest point and make sure it is close enough to the original segment
    val (closest) = distances.withIndex().minByOrNull { (_, value) -> value } ?: return null
    // limit must use the same unit as GeoLocations.distance; a point exactly at limit is still
    // accepted.
    if (distances[closest] > limit) return null

    // subList's toIndex is exclusive, so the closest point starts segment2 and is not in segment1;
    // if it is index 0, segment1 is empty.
    val segment1 = Track.Segment(points.subList(fromIndex = 0, toIndex = closest))
    val segment2 = Track.Segment(points.subList(fromIndex = closest, toIndex = points.size))

    return segment1 to segment2
}

/** Find the distance <code>from</code> the given point <code>to</code> this segment. */
fun RoutingController.RoutingSegment.distance(to: GeoLocation): Double {
    // Without a track segment or with no points, this falls back to the mean of the distances to
    // start and end.
    trackSegment?.points?.minOfOrNull {
        GeoLocations.distance(it.latitude, it.longitude, to.latitude, to.longitude, 0.0, 0.0)
    }?.let { return it }

    val distToStart = GeoLocations.distance(start.latitude, start.longitude, to.latitude, to.longitude, 0.0, 0.0)
    val distToEnd = GeoLocations.distance(end.latitude, end.longitude, to.latitude, to.longitude, 0.0, 0.0)

    return (distToStart + distToEnd) / 2.0
}

/** A query might have multiple warnings. Find the one with the lowest value. */
fun List<RouteQuery.Warning?>.combineWarnings(): RouteQuery.Warning? {
    // Nulls are dropped; an empty or all-null list yields null.
    return filterNotNull().minByOrNull { it.value() }
}
