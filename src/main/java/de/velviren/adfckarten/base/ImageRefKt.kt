package de.velviren.adfckarten.base

import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.pathComponents
import java.io.File
import java.net.URL

/**
 * Appends each component of relURL to baseDirectory in turn.
 */
fun ImageRef.file(baseDirectory: File): File {
    return File(relURL).pathComponents().fold(baseDirectory) { part, name ->
        part.appendingPathComponent(name)
    }
}

fun ImageRef.url(baseURL: URL): URL {
    return baseURL.appendingPathComponent(relURL)
}

fun ImageRef.inDirectory(relURL: String): ImageRef {
    // For example, "maps" with "a.png" gives "maps/a.png"; size and attribution are kept.
    return ImageRef(relURL + "/" + this.relURL, width, height, attribution)
}
