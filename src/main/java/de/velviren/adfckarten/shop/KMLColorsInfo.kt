/*
 * Turns a JSON array of objects with mapId and color fields into a read-only lookup from map id to
 * Android colour int.
 */
package de.velviren.adfckarten.shop

import android.graphics.Color
import de.ralrolix.kotlinutil.processObjects
import de.ralrolix.kotlinutil.stringOrNull
import org.json.JSONArray

class KMLColorsInfo(jsonArray: JSONArray) {
    val colorMap: Map<String, Int>

    init {
        val mutColorMap = mutableMapOf<String, Int>()
        jsonArray.processObjects {
            // A numeric mapId is truncated to an int, so 12.0 becomes "12". Entries without a
            // mapId or color are skipped.
            val mapId = when (val any = it.opt("mapId")) {
                is String -> any
                is Number -> any.toInt().toString()
                else -> null
            }
            val color = it.stringOrNull("color")
            if (mapId != null && color != null) {
                // "none", in any case, maps to transparent. Color.parseColor throws
                // IllegalArgumentException for unknown colour strings. A later entry with the same
                // mapId overwrites an earlier one.
                if (!color.equals("none", true)) {
                    mutColorMap[mapId] = Color.parseColor(color)
                } else
                    mutColorMap[mapId] = Color.TRANSPARENT
            }
        }
        colorMap = mutColorMap
    }
}
