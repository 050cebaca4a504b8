/*
 * Holds a GPX package's title, subtitle and download URL, and converts them to and from a JSON
 * object under the same three keys.
 */
package de.velviren.adfckarten.base

import org.json.JSONObject
import java.net.URL

class GPXPackageInfo(
    val title: String,
    val subtitle: String,
    val downloadURL: URL
) {

    /**
     * Throws if any of the three keys is missing or if the stored URL string is malformed.
     */
    constructor(json: JSONObject) : this(
        json.getString(keyTitle),
        json.getString(keySubtitle),
        URL(json.getString(keyDownloadURL))
    )

    fun json(): JSONObject {
        val obj = JSONObject()
        obj.put(keyTitle, title)
        obj.put(keySubtitle, subtitle)
        obj.put(keyDownloadURL, downloadURL.toString())
        return obj
    }

    companion object {
        const val keyTitle = "title"
        const val keySubtitle = "subtitle"
        const val keyDownloadURL = "downloadURL"
    }
}
