/*
 * Holds a marker list entry (id, coordinates, name and optional thumbnail) and converts it to and
 * from JSON. Both directions use the same companion keys. The thumbnail is stored as a
 * Base64-encoded PNG. A missing or non-string thumbnail value yields a null image rather than an
 * error.
 */
package de.velviren.adfckarten.markers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class UserLocationItem(var id: String, var lat: Double, var lon: Double, var name: String, var thumbnailImage: Bitmap?) {
	companion object {
		val keyId = "id"
		val keyLat = "lat"
		val keyLon = "lon"
		val keyName = "name"
		val keyThumbnail = "thumbnail"
	}

	/**
	 * getString and getDouble throw JSONException when a required key is missing or has the wrong
	 * type.
	 */
	constructor(json: JSONObject) : this(
		id = json.getString(keyId),
		lat = json.getDouble(keyLat),
		lon = json.getDouble(keyLon),
		name = json.getString(keyName),
		thumbnailImage = (json.opt(keyThumbnail) as? String)?.let { decodeImage(it) }
	)

	fun json(): JSONObject {
		val json = JSONObject()
		json.put(keyId, id)
		json.put(keyLat, lat)
		json.put(keyLon, lon)
		json.put(keyName, name)

		thumbnailImage?.let {
			val bytes = ByteArrayOutputStream()
			// PNG is lossless, so the quality value of 100 has no effect and repeated round trips
			// do not degrade the thumbnail.
			it.compress(Bitmap.CompressFormat.PNG, 100, bytes)
			// DEFAULT encoding inserts line breaks, which decodeImage accepts because it decodes
			// with the same flag.
			val base64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
			json.put(keyThumbnail, base64)
		}

		return json
	}
}

/**
 * Returns null when the decoded bytes are not a readable image. Base64.decode throws
 * IllegalArgumentException on malformed Base64.
 */
internal fun decodeImage(encodedData: String): Bitmap? {
	val imageBytes = Base64.decode(encodedData, Base64.DEFAULT)
	return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}
