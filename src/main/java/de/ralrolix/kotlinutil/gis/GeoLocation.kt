/*
 * Latitude and longitude pair, with distance helpers that defer to GeoLocations.distance and a
 * factory that parses the lat,lon text form.
 */
package de.ralrolix.kotlinutil.gis

class GeoLocation(val latitude: Double, val longitude: Double)

/**
 * Elevations are passed as 0, so the result is the surface great-circle distance in meters.
 */
fun GeoLocation.distanceTo(to: GeoLocation): Double {
    return GeoLocations.distance(latitude, longitude, to.latitude, to.longitude, 0.0, 0.0)
}

fun GeoLocation.distanceTo(latitude: Double, longitude: Double): Double {
    return GeoLocations.distance(this.latitude, this.longitude, latitude, longitude, 0.0, 0.0)
}

/**
 * Expects exactly one comma with a number on each side, such as "48.1,11.5"; anything else throws.
 */
fun GeoLocation(latLon: String): GeoLocation {
    val components = latLon.split(',')
    // Example: "48.1,11.5,3" splits into three parts and throws here.
    if (components.size != 2) throw Exception("lat,lon format required")
    // A part that is not a number gives null, and the single check below rejects it.
    val geoLat = components[0].toDoubleOrNull()
    val geoLon = components[1].toDoubleOrNull()

    if (geoLat == null || geoLon == null) throw Exception("lat,lon format required")
    return GeoLocation(geoLat, geoLon)
}
