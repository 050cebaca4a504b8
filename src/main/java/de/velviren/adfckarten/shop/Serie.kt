/*
 * Reads a series' id and name, and a missing key makes getString throw.
 */
package de.velviren.adfckarten.shop

import org.json.JSONObject

/**
 * An entry of serien.json; maps name their series by id.
 */
class Serie(json: JSONObject) {
    val id: String = json.getString("id")
    val name: String = json.getString("name")
}
