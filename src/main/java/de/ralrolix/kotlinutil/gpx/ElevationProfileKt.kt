package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gis.distanceTo
import kotlin.math.roundToInt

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
