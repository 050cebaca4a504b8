/*
 * Parses a KML document into map regions. A placemark under Document becomes a RegionArea only
 * when its polygon parses and its ExtendedData carries a map_id other than "0". Each region is
 * kept both in parse order and keyed by that id. Location checks then test whether any region
 * polygon contains the point.
 */
package de.velviren.adfckarten.base

import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.ralrolix.kotlinutil.gis.GeoPolygonArea
import de.ralrolix.kotlinutil.gis.KML

class RegionAreas(val kml: SimpleXMLElement) {
    class RegionArea(val mapId: String, val area: GeoPolygonArea)

    private val mutableAreas = ArrayList<RegionArea>()
    private val mutableMapping = mutableMapOf<String, RegionArea>()

    val areas: List<RegionArea>
        get() = mutableAreas

    val mapping: Map<String, RegionArea>
        get() = mutableMapping


    init {
        // A KML without a Document child yields no regions.
        val placemarks = kml.child("Document")?.let { KML.findPlacemarkXMLsRec(it) } ?: emptyList()
        for (index in placemarks.indices) {
            val placemarkElement = placemarks[index]
            // Placemarks without a parsable polygon are skipped
            val geoArea: GeoPolygonArea = try {
                KML.geoAreaFromPlacemarkXml(placemarkElement)
            } catch (e: KML.ParseException) {
                continue
            }
            val mapId = mapId(placemarkElement)
            if (mapId != null && mapId != "0") {
                val region = RegionArea(
                    mapId,
                    geoArea
                )
                mutableAreas.add(region)
                // If two placemarks share a map_id, both stay in areas, but the mapping keeps only
                // the later one.
                mutableMapping[mapId] = region
            }
        }
    }

    fun containsLocation(location: GeoLocation): Boolean {
        return areas.any {
            it.area.containsLocation(location)
        }
    }


    /**
     * Returns the trimmed text of the value child of the first Data element named map_id. It
     * returns null when there is no ExtendedData, no such Data element, or no value child.
     */
    private fun mapId(placemarkElement: SimpleXMLElement): String? {
        val extendedData = placemarkElement.child("ExtendedData") ?: return null

        for (data in extendedData.children("Data")) {
            if ("map_id" == data.attribute("name")) {
                val value = data.child("value") ?: return null
                return value.textTrimmed()
            }
        }

        return null
    }
}
