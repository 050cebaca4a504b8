/*
 * Maps between geographic locations and pixel coordinates on a square Mercator map of mapSize
 * pixels, with north toward y = 0.
 */
package de.ralrolix.kotlinutil.gis

import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

object  MercatorProjection : Projection {
    override fun locationForPoint(x: Double, y: Double, mapSize: Int): GeoLocation {
        val scale = mapSize.toDouble()
        val lat = 90.0 - atan(exp(-(0.5 - (y / scale)) * 2 * Math.PI)) * 360.0 / Math.PI
        val lon = ((x / scale) - 0.5) * 360.0
        return GeoLocation(lat, lon)
    }

    override fun pointForLocation(longitude: Double, latitude: Double, mapSize: Int): Projection.Point2D {
        val scale = mapSize.toDouble()
        // E.g. longitude 0, latitude 0 on a 256 map gives (128, 128); y grows southward and is not
        // finite at ±90°.
        val x = ((longitude + 180) / 360) * scale
        val y = (0.5 - ln((1 + sin(latitude * Math.PI / 180)) / (1 - sin(latitude * Math.PI / 180))) / (4 * Math.PI)) * scale

        return Projection.Point2D(x, y)
    }
}
