/*
 * Interface for map projections; the zoom-level overloads compute a map size and delegate to
 * MercatorProjection.
 */
package de.ralrolix.kotlinutil.gis

interface Projection {
    fun pointForLocation(longitude: Double, latitude: Double, mapSize: Int): Point2D
    /**
     * Takes latitude before longitude, unlike the mapSize overload above.
     */
    fun pointForLocation(latitude: Double, longitude: Double, zoomLevel: Int, tileSize: Int): Point2D {
        val scale = MercatorProjection.mapSize(zoomLevel, tileSize)
        return MercatorProjection.pointForLocation(longitude, latitude, scale)
    }

    fun locationForPoint(x: Double, y: Double, mapSize: Int): GeoLocation
    fun locationForPoint(x: Double, y: Double, zoomLevel: Int, tileSize: Int): GeoLocation {
        val scale = MercatorProjection.mapSize(zoomLevel, tileSize)
        return MercatorProjection.locationForPoint(x, y, scale)
    }

    fun mapSize(zoomLevel: Int, tileSize: Int): Int {
        // Doubles per zoom level: tileSize 256 at zoom 3 gives 256 * 8 = 2048.
        return tileSize * (1 shl zoomLevel)
    }

    class Point2D(val x: Double, val y: Double)
}
