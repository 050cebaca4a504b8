/*
 * Tests whether a location lies inside a polygon: a bounding box built from the vertices rejects
 * outside points early, then counting edge crossings decides.
 */
package de.ralrolix.kotlinutil.gis

class GeoPolygonArea(val vertices: Array<GeoLocation>) {

    /**
     * With no vertices all bounds are 0.0, and containsLocation then returns false.
     */
    val minLat = vertices.map { it.latitude }.minOrNull() ?: 0.0
    val maxLat = vertices.map { it.latitude }.maxOrNull() ?: 0.0
    val minLon = vertices.map { it.longitude }.minOrNull() ?: 0.0
    val maxLon = vertices.map { it.longitude }.maxOrNull() ?: 0.0

    // Ray casting point-in-polygon test; returns true if the location is inside the polygon
    fun containsLocation(location: GeoLocation): Boolean {
        // Min max checks
        if (location.latitude < minLat) return false
        if (location.latitude > maxLat) return false
        if (location.longitude < minLon) return false
        if (location.longitude > maxLon) return false

        // Compute inside
        val polyCorners = vertices.size
        // j trails i by one, starting at the last vertex, so the edge closing the polygon is also
        // tested.
        var j = polyCorners - 1
        var oddNodes = false

        for (i in 0 until polyCorners) {
            if (vertices[i].latitude < location.latitude && location.latitude <= vertices[j].latitude ||
                vertices[j].latitude < location.latitude && location.latitude <= vertices[i].latitude
            ) {
                if (vertices[j].latitude == vertices[i].latitude) continue
                // Toggles for each edge that crosses the location's latitude west of it; e.g.
                // square lat 0..2, lon 0..2 and point (1,1): only the lon 0 edge qualifies, one
                // toggle, so inside.
                if (vertices[i].longitude + (location.latitude - vertices[i].latitude) / (vertices[j].latitude - vertices[i].latitude) * (vertices[j].longitude - vertices[i].longitude) < location.longitude) {
                    oddNodes = !oddNodes
                }
            }
            j = i
        }

        return oddNodes
    }
}
