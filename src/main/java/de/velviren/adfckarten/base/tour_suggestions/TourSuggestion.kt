/*
 * Models a suggested tour with a title, rich-text sections, a GPX filename, an optional image and
 * route figures. It maps to and from a JSON object through private key constants. The constructor
 * requires gpx, distance, duration, up and down, while title falls back to "?" and the other
 * fields may be absent.
 */
package de.velviren.adfckarten.base.tour_suggestions

import de.ralrolix.kotlinutil.optObject
import de.ralrolix.kotlinutil.optStringOrNull
import de.velviren.adfckarten.base.ImageRef
import org.json.JSONArray
import org.json.JSONObject

class TourSuggestion(
    val title: String,
    val summaryRT: JSONArray?,
    val descriptionRT: JSONArray?,
    val tipsHintsAndLinks: JSONArray?,
    val gpxFilename: String,
    val image: ImageRef?,
    val distance: Double,
    val duration: Int,
    val up: Int,
    val down: Int,
    val authorDescription: String?
) {

    constructor(json: JSONObject) : this(
        json.optString(keyTitle, "?"),
        json.opt(keySummary) as? JSONArray,
        json.opt(keyDescription) as? JSONArray,
        json.opt(keyTipsHintsAndLinks) as? JSONArray,
        json.getString(keyGPX),
        json.optObject(keyImage) { ImageRef(it) },
        json.getDouble(keyDistance),
        json.getInt(keyDuration),
        json.getInt(keyUp),
        json.getInt(keyDown),
        json.optStringOrNull(keyAuthorDescription)
    )

    fun json() :JSONObject {
        val obj = JSONObject()
        obj.put(keyTitle, title)
        // Passing null to put removes the key, so nullable members that are null leave no entry in
        // the output.
        obj.put(keySummary, summaryRT)
        obj.put(keyDescription, descriptionRT)
        obj.put(keyTipsHintsAndLinks, tipsHintsAndLinks)
        obj.put(keyGPX, gpxFilename)
        obj.put(keyImage, image?.json())
        obj.put(keyDistance, distance)
        obj.put(keyDuration, duration)
        obj.put(keyUp, up)
        obj.put(keyDown, down)
        obj.put(keyAuthorDescription, authorDescription)
        return obj
    }

    companion object {
        private val keyTitle = "title"
        private val keySummary = "summary"
        private val keyDescription = "description"
        private val keyTipsHintsAndLinks = "tipsHintsAndLinks"
        private val keyGPX = "gpx"
        private val keyImage = "image"
        private val keyDistance = "distance"
        private val keyDuration = "duration"
        private val keyUp = "up"
        private val keyDown = "down"
        private val keyAuthorDescription = "authorDescription"
    }
}
