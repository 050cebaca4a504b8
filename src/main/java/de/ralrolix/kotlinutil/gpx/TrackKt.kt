package de.ralrolix.kotlinutil.gpx

/**
 * Segments are concatenated in order into a new list, so segment boundaries are lost.
 */
fun Track.points(): List<Track.Point> {
    val result = mutableListOf<Track.Point>()

    for (s in segments) {
        result.addAll(s.points)
    }

    return result
}
