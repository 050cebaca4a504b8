/*
 * Holds a map's id and version and converts them to and from a JSONObject with the keys id and
 * version.
 */
package de.velviren.adfckarten.map

import org.json.JSONException
import org.json.JSONObject

data class Map(
    val id: String,
    val version: Float,
) {
    @Throws(JSONException::class)
    fun json() = JSONObject().apply {
        put("id", id)
        put("version", version)
    }

    companion object {
        /**
         * Returns null when id is missing or not a string; a missing or non-numeric version
         * becomes 0.
         */
        fun fromJson(json: JSONObject): Map? = (json.opt("id") as? String)?.let { id ->
            Map(
                id = id,
                version = json.optDouble("version", 0.0).toFloat(),
            )
        }
    }
}
