package de.ralrolix.kotlinutil.gis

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
