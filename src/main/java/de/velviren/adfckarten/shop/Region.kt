/*
 * Reads a region's id and name from its JSON object, and a missing key makes getString throw.
 */
package de.velviren.adfckarten.shop

import org.json.JSONObject

/**
 * An entry of regions.json; maps name their regions by id.
 */
class Region(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
}
