/*
 * Describes an image by its relative path, pixel size and optional attribution. It converts to and
 * from JSON and resolves the path against a base directory or URL.
 */
package de.velviren.adfckarten.base

import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.optStringOrNull
import de.ralrolix.kotlinutil.pathComponents
import org.json.JSONObject
import java.io.File
import java.net.URL

class ImageRef(
    val relURL: String,
    val width: Int,
    val height: Int,
    val attribution: String?
) {

    constructor(json: JSONObject) : this(
        json.getString(keyRelurl),
        json.getInt(keyWidth),
        json.getInt(keyHeight),
        json.optStringOrNull(keyAttribution)
    )

    fun json() : JSONObject {
        val obj = JSONObject()
        obj.put(keyRelurl, relURL)
        obj.put(keyWidth, width)
        obj.put(keyHeight, height)
        // Passing null to put removes the key, so a null attribution leaves no entry in the
        // output.
        obj.put(keyAttribution, attribution)
        return obj
    }

    companion object {
        val keyRelurl = "relurl"
        val keyWidth = "width"
        val keyHeight = "height"
        val keyAttribution = "attribution"
    }
}

fun ImageRef.file(baseDirectory: File): File {
    // Starts from baseDirectory and appends each path component of relURL in turn.
    return File(relURL).pathComponents().fold(baseDirectory) { part, name ->
        part.appendingPathComponent(name)
    }
}

fun ImageRef.url(baseURL: URL): URL {
    return baseURL.appendingPathComponent(relURL)
}

fun ImageRef.inDirectory(relURL: String): ImageRef {
    // Joins the given directory and the current path with a slash. For example, "tours" and
    // "a.jpg" give "tours/a.jpg". Size and attribution are kept.
    return ImageRef(relURL + "/" + this.relURL, width, height, attribution)
}
