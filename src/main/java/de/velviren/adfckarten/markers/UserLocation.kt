/*
 * Persists a marker's description and optional image in a repository object as two files: a JSON
 * info file and a JPEG image. load requires the info file and its description key to be present.
 * It leaves image null when the image file cannot be opened or decoded. save always rewrites the
 * info JSON, then either rewrites the image or deletes any stale image file.
 */
package de.velviren.adfckarten.markers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.ralrolix.file_object_repository.FileRepositoryObject
import org.json.JSONObject

class UserLocation(var description: String, var image: Bitmap?) {
	companion object {
		private const val keyDescription = "description"

		private const val fileNameInfoJson = "info.json"
		private const val fileNameImage = "image.jpg"

		fun load(repositoryObject: FileRepositoryObject): UserLocation {
			// The !! throws when info.json is missing, and getString throws when the description
			// key is absent.
			val json = JSONObject(repositoryObject.loadTextFile(fileNameInfoJson)!!)
			val description = json.getString(keyDescription)

			var image: Bitmap? = null
			repositoryObject.openFile(fileNameImage)?.use {
				image = BitmapFactory.decodeStream(it)
			}

			return UserLocation(description, image)
		}
	}

	fun save(repositoryObject: FileRepositoryObject) {
		val json = JSONObject()
		json.put(keyDescription, description)

		repositoryObject.saveTextFile(fileNameInfoJson, json.toString(2))

		// A local copy lets the mutable property be smart-cast to non-null.
		val image = image
		if (image != null) {
			repositoryObject.saveFile(fileNameImage) {
				image.compress(Bitmap.CompressFormat.JPEG, 75, it)
			}
		}
		// Deleting the file keeps a removed image from reappearing on the next load.
		if (this.image == null) {
			repositoryObject.deleteFile(fileNameImage)
		}
	}
}
