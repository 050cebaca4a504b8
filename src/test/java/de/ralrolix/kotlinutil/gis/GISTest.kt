/*
 * Checks that a KML placemark's polygon becomes an area that contains the right points, and that
 * the Mercator projection maps a location to pixels and back to the same location.
 */
package de.ralrolix.kotlinutil.gis

import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.parse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GISTest {
    /**
     * Wraps one coordinates list in the nesting a KML file has. The coordinates are
     * space-separated "longitude,latitude[,altitude]" tuples, as the containment checks below
     * show.
     */
    private fun kml(coordinates: String) = SimpleXMLElement.parse(
        ("<kml><Document><Folder><Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>\n" +
            "$coordinates\n</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Folder></Document></kml>")
            .byteInputStream()
    )

    @Test
    fun kmlPlacemarkPolygonContainsLocation() {
        val placemark = KML.findPlacemarkXMLsRec(kml("11.0,48.0,0 12.0,48.0,0 11.0,49.0,0").child("Document")!!).single()
        val area = KML.geoAreaFromPlacemarkXml(placemark)
        // GeoLocation takes latitude first: (48.2, 11.2) lies inside the triangle with corners at
        // longitudes 11–12 and latitudes 48–49.
        assertTrue(area.containsLocation(GeoLocation(48.2, 11.2)))
        assertFalse(area.containsLocation(GeoLocation(48.8, 11.8))) // inside the bounds, outside the triangle
        // Latitude and longitude swapped lands far outside, which pins down the order of the KML
        // pairs.
        assertFalse(area.containsLocation(GeoLocation(11.2, 48.2)))
        val twoPoints = KML.findPlacemarkXMLsRec(kml("11.0,48.0 12.0,48.0").child("Document")!!).single()
        // Two points enclose no area, so building the area throws KML.ParseException.
        assertThrows(KML.ParseException::class.java) { KML.geoAreaFromPlacemarkXml(twoPoints) }
    }

    @Test
    fun mercatorProjection() {
        // With a 256 px world, latitude 0 and longitude 0 map to its middle, (128, 128).
        val center = MercatorProjection.pointForLocation(0.0, 0.0, 256)
        assertEquals(128.0, center.x, 1e-9)
        assertEquals(128.0, center.y, 1e-9)
        val point = MercatorProjection.pointForLocation(48.1, 11.5, 2, 256)
        // At zoom 2 with 256 px tiles the world is 4 × 256 = 1024 px wide, and x grows linearly
        // from longitude −180.
        assertEquals(1024 * (11.5 + 180) / 360, point.x, 1e-9)
        val location = MercatorProjection.locationForPoint(point.x, point.y, 2, 256)
        assertEquals(48.1, location.latitude, 1e-9)
        assertEquals(11.5, location.longitude, 1e-9)
    }
}
