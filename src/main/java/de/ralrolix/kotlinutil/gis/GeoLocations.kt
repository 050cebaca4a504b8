package de.ralrolix.kotlinutil.gis

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoLocations {
    /**
     * Haversine distance in meters. el1 and el2 must be in meters because they are combined with
     * the surface distance by Pythagoras.
     */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double, el1: Double, el2: Double): Double {
        val earthRadius = 6371.0 // EARTH_RADIUS - Radius of the earth in km

        val latDistance = Math.toRadians(lat2 - lat1)
        val lonDistance = Math.toRadians(lon2 - lon1)
        val a =
            sin(latDistance / 2) * sin(latDistance / 2) + cos(Math.toRadians(lat1)) * cos(
                Math.toRadians(lat2)
            ) * sin(
                lonDistance / 2
            ) * sin(lonDistance / 2)
        // c is the central angle in radians. For example, 1° of latitude gives 6371 * π/180 ≈
        // 111.19 km.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        var distance = earthRadius * c * 1000 // convert to meters

        val height = el1 - el2

        distance = sqrt(distance.pow(2.0) + height.pow(2.0))

        return distance
    }

    /**
     * Bearing / compass direction from point 1 to point 2
     * @param lat1 Latitude point 1
     * @param lon1 Longitude point 1
     * @param lat2 Latitude point 2
     * @param lon2 Longitude point 2
     * @return Bearing in °
     */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = (lon2 - lon1).radians
        val y = sin(dLon) * cos(lat2.radians)
        val x =
            cos(lat1.radians) * sin(lat2.radians) - sin(lat1.radians) * cos(lat2.radians) * cos(dLon)

        // atan2 returns -180..180 rather than 0..360. 0 is north and 90 is east.
        return atan2(y, x).degrees
    }
}

internal val Double.radians get() = Math.toRadians(this)
internal val Double.degrees get() = Math.toDegrees(this)

/**
 * Moving 0.1° east at the same latitude should print a bearing of about 90.
 */
fun main() {
    val location1 = GeoLocation(48.0, 11.0)
    val location2 = GeoLocation(48.0, 11.1)

    println("bearing: ${GeoLocations.bearing(location1.latitude, location1.longitude, location2.latitude, location2.longitude)}")
}
