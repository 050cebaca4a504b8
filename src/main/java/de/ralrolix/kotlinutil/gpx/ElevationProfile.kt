package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gis.distanceTo
import kotlin.math.roundToInt

/**
 * Distances and altitudes of a track's points, with climb totals and the highest altitude.
 */
class ElevationProfile {

    class Point(
        val distance: Double,
        val altitude: Double  // meters
    )

    class Totals(
        val up: Int,    // meters
        val down: Int   // meters
    )

    val points: List<Point>
    val totals: Totals
    val maxAltitude: Double

    constructor(track: Track) {
        var distance = 0.0
        var previousPoint: Track.Point? = null
        // previousPoint carries over between segments, so the gap from one segment's last point to
        // the next segment's first point counts as distance.
        this.points = track.points().map { point ->
            distance += point.distance(previousPoint)
            previousPoint = point
            // A point without altitude becomes -1000.0, the same value maximumPoint returns for an
            // empty list.
            Point(distance, point.altitude ?: -1000.0)
        }
        totals = totals(points)
        maxAltitude = this.maximumPoint().altitude
    }

    private constructor(points: List<Point>) {
        this.points = points
        totals = totals(points)
        maxAltitude = this.maximumPoint().altitude
    }

    /**
     * Returns a new ElevationProfile with small altitude changes below the given threshold smoothed out
     * by removing points that do not contribute to altitude changes of more than the threshold.
     */
    fun smoothed(threshold: Double): ElevationProfile {
        // With two or fewer points there is nothing to drop, so the same instance is returned.
        if (points.size <= 2) {
            return this
        }

        // Iterate through points, only appending points where the altitude is
        // outside threshold meters of direction of current trend
        val result = mutableListOf<Point>()
        result.add(points[0])
        var lastTrendPoint: Point
        var lastTrendMax = points[0]
        var lastTrendMin = points[0]
        var lastAltitude = points[0].altitude

        for (i in 1 until points.size) {
            val point = points[i]

            if (point.altitude >= lastTrendMax.altitude + threshold) {
                // appending of end of localized valley
                if (lastAltitude >= lastTrendMax.altitude) {
                    result.add(lastTrendMax)
                }
                // reset min and max
                lastTrendPoint = point
                lastTrendMin = lastTrendPoint
                lastTrendMax = lastTrendPoint
                lastAltitude = point.altitude
            }
            // lastTrendMin is raised by every higher point, so here it holds the highest point
            // since the last reset.
            if (point.altitude <= lastTrendMin.altitude - threshold) {
                // appending of end of localized hill
                if (lastAltitude <= lastTrendMin.altitude) {
                    result.add(lastTrendMin)
                }
                // reset min and max
                lastTrendPoint = point
                lastTrendMin = lastTrendPoint
                lastTrendMax = lastTrendPoint
                lastAltitude = point.altitude
            }
            if (point.altitude < lastTrendMax.altitude) {
                // end of hill moving towards lower points
                lastTrendMax = point
            }
            if (point.altitude > lastTrendMin.altitude) {
                // end of valley moving towards higher points
                lastTrendMin = point
            }
        }
        // The first and last points are always kept.
        result.add(points[points.lastIndex])
        return ElevationProfile(result)
    }
}

// elevation profile
fun ElevationProfile.minimumPoint(): ElevationProfile.Point {
    // An empty profile yields altitude -1000.0, the same value used for a point without altitude.
    if (points.isEmpty()) {
        return ElevationProfile.Point(0.0, -1000.0)
    }
    var minPoint = points[0]
    for (i in 1..points.lastIndex) {
        val point = points[i]
        // The strict comparison keeps the earliest of equal minima.
        if (point.altitude < minPoint.altitude) {
            minPoint = point
        }
    }
    return minPoint
}

fun ElevationProfile.maximumPoint(): ElevationProfile.Point {
    if (points.isEmpty()) {
        return ElevationProfile.Point(0.0, -1000.0)
    }
    var maxPoint = points[0]
    for (i in 1..points.lastIndex) {
        val point = points[i]
        if (point.altitude > maxPoint.altitude) {
            maxPoint = point
        }
    }
    return maxPoint
}

fun ElevationProfile.distance(): Double =
    if (points.isEmpty()) {
        0.0
    } else {
        points.last().distance
    }

private val distanceResults = FloatArray(1)

/**
 * A null predecessor marks the first point, which adds no distance.
 */
internal fun Track.Point.distance(from: Track.Point?): Double {
    if (from == null) {
        return 0.0
    }

    val geoLocation = GeoLocation(latitude, longitude)
    val otherGeoLocation = GeoLocation(from.latitude, from.longitude)

    return geoLocation.distanceTo(otherGeoLocation)
}

internal fun ElevationProfile.totals(points: List<ElevationProfile.Point>): ElevationProfile.Totals {
    var up = 0
    var down = 0
    var previousAltitude = 0.0
    var firstAltitude = 0.0

    for ((i, point) in points.withIndex()) {
        if (i == 0) {
            firstAltitude = point.altitude
        } else {
            // Equal altitudes count as up but add 0.
            if (point.altitude >= previousAltitude) up += (point.altitude - previousAltitude).roundToInt()
            else down += (previousAltitude - point.altitude).roundToInt()
        }
        previousAltitude = point.altitude
    }

    // Split the rounding difference between the net altitude change and
    // (up - down) in two halves and apply them as corrections to up and down.
    val diff = (previousAltitude - firstAltitude).roundToInt() - (up - down)
    up += (diff / 2)
    down -= (diff - (diff / 2))

    return ElevationProfile.Totals(up, down)
}
