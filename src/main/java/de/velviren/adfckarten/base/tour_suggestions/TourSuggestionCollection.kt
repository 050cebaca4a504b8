/*
 * Holds one titled group of tour suggestions, built from a JSON object and written back to one
 * with the same keys. The JSON constructor builds each nested tour and subcollection item through
 * that type's own JSON constructor, and json() builds them back through each one's json(). The
 * shared key constants keep reading and writing in step, so the output of json() can be fed back
 * into the constructor.
 */
package de.velviren.adfckarten.base.tour_suggestions

import de.ralrolix.kotlinutil.array
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.optObject
import de.ralrolix.kotlinutil.optStringOrNull
import de.velviren.adfckarten.base.ImageRef
import org.json.JSONArray
import org.json.JSONObject

class TourSuggestionCollection(
    val title: String,
    val subtitle: String?,
    val description: JSONArray?,
    val itemDescription: JSONArray?,
    val tours: List<TourSuggestion>,
    val subcollectionItems: List<TourSuggestionCollectionItem>,
    val image: ImageRef?
) {
    /**
     * The title is required, and getString throws a JSONException when it is missing. The
     * description fields keep a value only when it is a JSON array; a string or absent value
     * becomes null.
     */
    constructor(json: JSONObject): this(
        title = json.getString(keyTitle),
        subtitle = json.optStringOrNull(keySubtitle),
        description = json.opt(keyDescription) as? JSONArray,
        itemDescription = json.opt(keyItemDescription) as? JSONArray,
        tours = json.array(keyTours).mapObjects { TourSuggestion(it) },
        subcollectionItems = json.array(keySubCollections).mapObjects { TourSuggestionCollectionItem(it) },
        image = json.optObject(keyImage) { ImageRef(it) }
    )

    /**
     * JSONObject.put with a null value removes the key, so a null subtitle, description or image
     * is left out of the output, and parsing it again gives null once more.
     */
    fun json() = JSONObject().also {
        it.put(keyTitle, title)
        it.put(keySubtitle, subtitle)
        it.put(keyDescription, description)
        it.put(keyItemDescription, itemDescription)
        // Each tour is written by its own json(), which mirrors how the constructor builds it from
        // each array element.
        it.put(keyTours, tours.map { tour -> tour.json() })
        it.put(keySubCollections, subcollectionItems.map { item -> item.json()})
        it.put(keyImage, image?.json())
    }


    /**
     * These names define the stored format for both the constructor and json(), so renaming one
     * changes what is read and written alike.
     */
    companion object {
        private const val keyTitle = "title"
        private const val keySubtitle = "subtitle"
        private const val keyDescription = "description"
        private const val keyItemDescription = "item-description"
        private const val keyTours = "tours"
        private const val keySubCollections = "subcollections"
        private const val keyImage = "image"
    }
}
