package de.ralrolix.kotlinutil.gpx

import de.ralrolix.kotlinutil.SimpleXMLElement
import java.util.Date
import org.joda.time.format.ISODateTimeFormat

/**
 * Written times are in UTC and have no milliseconds.
 */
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

/**
 * A trkpt without lat or lon fails the whole parse. A missing ele or time only becomes null.
 */
private fun parsePoint(point: SimpleXMLElement): Track.Point {
    val latitude = point.doubleAttribute("lat")
    val longitude = point.doubleAttribute("lon")
    if (latitude == null || longitude == null) {
        throw Track.ParseException("trkpt without latitude or longitude encountered")
    }
    val altitude = point.child("ele")?.doubleValue()
    val date = point.child("time")?.textTrimmed()?.let { parseTime(it) }
    return Track.Point(latitude, longitude, altitude, date)
}

/**
 * An unparseable time becomes null instead of failing the point.
 */
private fun parseTime(str: String): Date? {
    return try {
        // Only the instant is kept. The offset is lost, and the time is written back in UTC.
        ISODateTimeFormat.dateTimeParser().parseDateTime(str)?.toDate()
    } catch (e: Exception) {
        null
    }
}

// generate GPX from track

internal fun gpxXml(track: Track): SimpleXMLElement {
    val trk = SimpleXMLElement("trk")
    // The name element is written only when the name is non-null.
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

    altitude?.let { altitude ->
        trkpt.childElements.add(SimpleXMLElement("ele", altitude.toString()))
    }

    date?.let { date ->
        val time = dateTimeFormatter.print(date.time)
        trkpt.childElements.add(SimpleXMLElement("time", time))
    }

    return trkpt
}
