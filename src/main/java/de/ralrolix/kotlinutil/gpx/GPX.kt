/*
 * Reads and writes GPX track documents. Parsing keeps the optional metadata element and builds one
 * Track per trk child, each from its trkseg and trkpt children. write rebuilds a gpx root with
 * fixed version and namespace attributes, then adds the metadata and the tracks in their original
 * order. Parsing and generation mirror each other through track, segment and point helpers, and
 * one UTC formatter is shared for point times on output.
 */
package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.parse
import de.ralrolix.kotlinutil.writeDocument
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.Date
import org.joda.time.format.ISODateTimeFormat

class GPX {

    class InvalidGPXException : Exception()

    constructor(metadata: SimpleXMLElement?, tracks: List<Track>) {
        this.metadata = metadata
        this.tracks = tracks
    }

    /**
     * Only direct trk children become tracks, in document order. If there is no metadata element,
     * metadata is null, so name() and description() also return null.
     */
    constructor(xml: SimpleXMLElement) : this(
        xml.child("metadata")?.copy(),
        xml.children("trk").map { Track(it) }
    )

    constructor(file: File) : this(SimpleXMLElement.parse(file))

    @Throws(InvalidGPXException::class)
    constructor(inputStream: InputStream) : this(
        try {
            SimpleXMLElement.parse(inputStream)
        } catch (e: SimpleXMLElement.InvalidXMLException) {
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

    fun name(): String? = metadata?.child("name")?.textTrimmed()

    fun description(): String? = metadata?.child("desc")?.textTrimmed()

    val metadata: SimpleXMLElement?

    val tracks: List<Track>

    fun write(creator: String?, toOutputStream: OutputStream) {
        val xml = toXml(creator)
        xml.writeDocument(toOutputStream)
    }

    private fun toXml(creator: String?): SimpleXMLElement {
        // The creator attribute is added only when one is given, so a null creator leaves it out.
        val attributes = mutableMapOf(
            "version" to "1.1",
            "xmlns" to "http://www.topografix.com/GPX/1/1",
            "xmlns:xsi" to "http://www.w3.org/2001/XMLSchema-instance",
            "xsi:schemaLocation" to "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )
        if (creator != null) {
            attributes["creator"] = creator
        }

        val gpx = SimpleXMLElement("gpx", attributes)

        // The property is copied into a local so the null check smart-casts it.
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

private val dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC()

internal fun Track(gpx: SimpleXMLElement): Track {
    return Track.parseGPX(gpx)
}

// parse track from GPX

private fun Track.Companion.parseGPX(trkXml: SimpleXMLElement): Track {
    val name = trkXml.child("name")?.textTrimmed()
    val segments = trkXml.children("trkseg").map { parseSegment(it) }
    return Track(name, segments)
}

private fun parseSegment(segment: SimpleXMLElement): Track.Segment {
    val points = segment.children("trkpt").map { parsePoint(it) }
    return Track.Segment(points)
}

private fun parsePoint(point: SimpleXMLElement): Track.Point {
    // Both coordinates are required, and if either is null the whole parse stops. A missing ele or
    // time only leaves that field null.
    val latitude = point.doubleAttribute("lat")
    val longitude = point.doubleAttribute("lon")
    if (latitude == null || longitude == null) {
        throw Track.ParseException("trkpt without latitude or longitude encountered")
    }
    val altitude = point.child("ele")?.doubleValue()
    val date = point.child("time")?.textTrimmed()?.let { parseTime(it) }
    return Track.Point(latitude, longitude, altitude, date)
}

private fun parseTime(str: String): Date? {
    return try {
        // Any parse failure gives null, so a bad timestamp drops just that point's date and keeps
        // the point.
        ISODateTimeFormat.dateTimeParser().parseDateTime(str)?.toDate()
    } catch (e: Exception) {
        null
    }
}

// generate GPX from track

internal fun gpxXml(track: Track): SimpleXMLElement {
    val trk = SimpleXMLElement("trk")
    track.name?.let {
        trk.childElements.add(SimpleXMLElement("name", it))
    }
    for (s in track.segments) {
        trk.childElements.add(s.gpxXml())
    }
    return trk
}

private fun Track.Segment.gpxXml(): SimpleXMLElement {
    val trkseg = SimpleXMLElement("trkseg")
    for (p in points) {
        trkseg.childElements.add(p.gpxXml())
    }
    return trkseg
}

private fun Track.Point.gpxXml(): SimpleXMLElement {
    val trkpt = SimpleXMLElement("trkpt")
    trkpt.attributes["lat"] = latitude.toString()
    trkpt.attributes["lon"] = longitude.toString()

    // ele and time are written only when present, matching parsePoint, so absent fields stay
    // absent after a read and write.
    altitude?.let { altitude ->
        trkpt.childElements.add(SimpleXMLElement("ele", altitude.toString()))
    }

    date?.let { date ->
        val time = dateTimeFormatter.print(date.time)
        trkpt.childElements.add(SimpleXMLElement("time", time))
    }

    return trkpt
}
