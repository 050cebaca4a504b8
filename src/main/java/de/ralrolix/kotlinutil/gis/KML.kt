/*
 * Builds polygon areas from KML. A Placemark's outer boundary coordinate text is split into
 * "lon,lat" tuples and turned into a GeoPolygonArea, while findPlacemarkXMLsRec collects Placemark
 * elements from nested Folders to feed it. Malformed input raises ParseException.
 */
package de.ralrolix.kotlinutil.gis

import de.ralrolix.kotlinutil.SimpleXMLElement

object KML {
    class ParseException(message: String) : Exception(message)

    /**
     * Parse geo area from a "Placemark" KML XML object
     */
    @Throws(ParseException::class)
    fun geoAreaFromPlacemarkXml(xml: SimpleXMLElement): GeoPolygonArea {
        /**
         * A Polygon directly under the Placemark is used first, else one inside MultiGeometry.
         */
        val polygon = xml.child("Polygon")
            ?: xml.child("MultiGeometry")?.child("Polygon")
            ?: throw ParseException("Placemark XML: Polygon element not found")
        /**
         * Only the outer boundary is read; inner boundaries are not used.
         */
        val coordStr = polygon
            .child("outerBoundaryIs")?.child("LinearRing")?.child("coordinates")?.textTrimmed()
            ?: throw ParseException("Placemark xml: Polygon.outerBoundaryIs.LinearRing.coordinates not found")
        // Parse coordinates
        val components = coordStr.split(' ', '\n', '\t', '\r')
        val vertices = mutableListOf<GeoLocation>()
        for (coordStr in components) {
            val coordStr = coordStr.trim()
            if (coordStr.isEmpty()) continue
            // KML tuples are longitude,latitude with an optional altitude, which is ignored.
            val coordComponentsStr = coordStr.split(',')
            if (coordComponentsStr.size < 2) throw ParseException("Coordinate with less than 2 components")
            if (coordComponentsStr[0].trim().toDoubleOrNull() == null || coordComponentsStr[1].trim().toDoubleOrNull() == null) throw ParseException(
                "Invalid coordinate encountered"
            )
            // The order is swapped for GeoLocation(latitude, longitude): "11.5,48.1,0" gives
            // latitude 48.1, longitude 11.5.
            vertices.add(
                GeoLocation(
                    coordComponentsStr[1].trim().toDouble(),
                    coordComponentsStr[0].trim().toDouble()
                )
            )
        }
        /**
         * A closing vertex that repeats the first one counts toward the three.
         */
        if (vertices.size < 3) throw ParseException("Invalid geo area: at least 3 coordinates required")
        return GeoPolygonArea(vertices.toTypedArray())
    }

    /**
     * Find "Placemark" items in parentXML recursively (searches in folders)
     */
    fun findPlacemarkXMLsRec(parentXml: SimpleXMLElement): List<SimpleXMLElement> {
        val placemarks = mutableListOf<SimpleXMLElement>()
        // Direct Placemarks come first, then each Folder's, depth first.
        placemarks.addAll(parentXml.children("Placemark"))
        for (subfolder in parentXml.children("Folder")) {
            placemarks.addAll(findPlacemarkXMLsRec(subfolder))
        }
        return placemarks
    }
}
