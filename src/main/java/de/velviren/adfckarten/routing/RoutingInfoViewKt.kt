package de.velviren.adfckarten.routing

import de.ralrolix.kotlinutil.gis.GeoLocations
import de.ralrolix.kotlinutil.gpx.Track

/** Compute the total distance along the points of a segment. */
fun Track.Segment.distance() =
    points.fold<Track.Point, Pair<Double, Track.Point?>>(0.0 to null) { (total, prev), point ->
        val dist = point.distanceFrom(prev)
        (total + dist) to point
    }.first

/**
 * The first point has no predecessor and adds 0, so an empty or single-point segment measures 0.0.
 * Points A, B, C give d(A,B) + d(B,C).
 */
private fun Track.Point.distanceFrom(other: Track.Point?): Double = if (other == null) 0.0
else GeoLocations.distance(latitude, longitude, other.latitude, other.longitude, 0.0, 0.0)
