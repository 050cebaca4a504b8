@file:JvmName("UserLocationItemKt")

package de.velviren.adfckarten.markers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/**
 * Returns null when the bytes are not a decodable image. Malformed Base64 throws instead.
 */
internal fun decodeImage(encodedData: String): Bitmap? {
	val imageBytes = Base64.decode(encodedData, Base64.DEFAULT)
	return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}
