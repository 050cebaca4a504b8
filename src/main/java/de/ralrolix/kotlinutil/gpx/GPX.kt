package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.parse
import de.ralrolix.kotlinutil.writeDocument
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

/**
 * A GPX document held as its metadata element and its tracks.
 */
class GPX {

    class InvalidGPXException : Exception()

    constructor(metadata: SimpleXMLElement?, tracks: List<Track>) {
        this.metadata = metadata
        this.tracks = tracks
    }

    /**
     * Only metadata and trk are kept, so write() does not reproduce other elements.
     */
    constructor(xml: SimpleXMLElement) : this(
        xml.child("metadata")?.copy(),
        xml.children("trk").map { Track(it) }
    )

    /**
     * Here XML errors are not turned into InvalidGPXException, unlike the stream and URL
     * constructors.
     */
    constructor(file: File) : this(SimpleXMLElement.parse(file))

    @Throws(InvalidGPXException::class)
    constructor(inputStream: InputStream) : this(
        try {
            SimpleXMLElement.parse(inputStream)
        } catch (e: SimpleXMLElement.InvalidXMLException) {
            // The parse cause is not kept in the new exception.
            throw InvalidGPXException()
        }
    )

    @Suppress("unused")
    @Throws(IOException::class)
    constructor(url: URL) : this(
        url.openStream().use {
            try {
                SimpleXMLElement.parse(it)
            } catch (e: SimpleXMLElement.InvalidXMLException) {
                throw InvalidGPXException()
            }
        }
    )

    /**
     * Null when there is no metadata or no name element.
     */
    fun name(): String? = metadata?.child("name")?.textTrimmed()

    fun description(): String? = metadata?.child("desc")?.textTrimmed()

    val metadata: SimpleXMLElement?

    val tracks: List<Track>

    /**
     * A new XML tree is built on every call.
     */
    fun write(creator: String?, toOutputStream: OutputStream) {
        val xml = toXml(creator)
        xml.writeDocument(toOutputStream)
    }

    private fun toXml(creator: String?): SimpleXMLElement {
        val attributes = mutableMapOf(
            "version" to "1.1",
            "xmlns" to "http://www.topografix.com/GPX/1/1",
            "xmlns:xsi" to "http://www.w3.org/2001/XMLSchema-instance",
            "xsi:schemaLocation" to "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )
        // Without a creator the attribute is left out entirely.
        if (creator != null) {
            attributes["creator"] = creator
        }

        val gpx = SimpleXMLElement("gpx", attributes)

        val metadata = metadata
        if (metadata != null) {
            gpx.childElements.add(metadata.copy())
        }

        for (t in tracks) {
            gpx.childElements.add(gpxXml(t))
        }

        return gpx
    }
}
