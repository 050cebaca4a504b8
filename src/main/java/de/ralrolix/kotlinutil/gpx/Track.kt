/*
 * Holds a track as named segments of points, where altitude and date are optional. points() joins
 * the segments in order into one list, and the empty companion object serves as the receiver for
 * parsing extensions.
 */
package de.ralrolix.kotlinutil.gpx

import java.util.Date

class Track(
    var name: String?,
    val segments: List<Segment>
) {
    companion object

    class ParseException(message: String) : Exception(message)

    class Segment(
        val points: List<Point>
    )

    class Point(
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val date: Date?
    )
}

fun Track.points(): List<Track.Point> {
    val result = mutableListOf<Track.Point>()

    for (s in segments) {
        result.addAll(s.points)
    }

    return result
}
