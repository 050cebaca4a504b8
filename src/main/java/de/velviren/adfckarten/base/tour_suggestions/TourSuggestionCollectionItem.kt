/*
 * Describes one subcollection entry inside a TourSuggestionCollection, read from a JSON object and
 * written back with the same keys so that the two directions round-trip.
 */
package de.velviren.adfckarten.base.tour_suggestions

import de.ralrolix.kotlinutil.optObject
import de.ralrolix.kotlinutil.optStringOrNull
import de.velviren.adfckarten.base.ImageRef
import org.json.JSONArray
import org.json.JSONObject

class TourSuggestionCollectionItem(
    val dirname: String,
    val title: String,
    val subtitle: String?,
    val description: JSONArray?,
    val imageRef: ImageRef?
) {
    /**
     * Both dirname and title are required, and getString throws a JSONException if either is
     * missing. The description is kept only when it is a JSON array.
     */
    constructor(json: JSONObject): this(
        dirname = json.getString(keyDirname),
        title = json.getString(keyTitle),
        subtitle = json.optStringOrNull(keySubtitle),
        description = json.opt(keyDescription) as? JSONArray,
        imageRef = json.optObject(keyImage) { ImageRef(it) }
    )
    
    
    /**
     * Null subtitle, description or image drop out, because JSONObject.put with null removes the
     * key.
     */
    fun json() = JSONObject().also {
        it.put(keyDirname, dirname)
        it.put(keyTitle, title)
        it.put(keySubtitle, subtitle)
        it.put(keyDescription, description)
        it.put(keyImage, imageRef?.json())
    }


    /**
     * These keys are public vals, so other code can refer to them; changing one alters both
     * parsing and output.
     */
    companion object {
        val keyDirname = "dirname"
        val keyTitle = "title"
        val keySubtitle = "subtitle"
        val keyDescription = "description"
        val keyImage = "image"
    }
}
