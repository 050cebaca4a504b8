package de.ralrolix.kotlinutil.gpx

import java.util.Date

/**
 * Returns the total duration of the track segment in seconds, or 0 if the
 * start or end date is missing.
 */
fun Track.Segment.durationSeconds(): Long {
    val start: Date? = startDate()
    val end: Date? = endDate()

    // Only the first and last dates count. A segment missing either adds 0.
    if (start != null && end != null) {
        // Integer division truncates to whole seconds. The result is negative when the end date is
        // before the start date.
        return (end.time - start.time) / 1000L
    }
    return 0L
}

/**
 * Returns the date of the first point, or `null` if there are no points or
 * there is no date information.
 */
fun Track.Segment.startDate(): Date? {
    return points.firstOrNull()?.date
}

/**
 * Returns the date of the last point, or `null` if there are no points or
 * there is no date information.
 */
fun Track.Segment.endDate(): Date? {
    return points.lastOrNull()?.date
}

/**
 * Returns the total duration of the track in seconds, or `null` if no
 * date information is available.
 */
fun Track.durationSeconds(): Long? {
    var duration = 0L

    for (s in segments) {
        duration += s.durationSeconds()
    }

    // A total of 0 or less also gives null, as with a single dated point.
    return if (duration > 0) duration else null
}
