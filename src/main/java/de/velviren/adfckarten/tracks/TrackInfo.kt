/*
 * Derives display statistics from a GPX Track: elevation profile, start date, distance, duration
 * and average speed. Each is computed once, at construction, in declaration order. That order
 * matters because computeDurationSeconds reads startDate, and averageSpeedKmh reads
 * durationSeconds.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.distance
import de.ralrolix.kotlinutil.gpx.durationSeconds
import de.ralrolix.kotlinutil.gpx.endDate
import de.ralrolix.kotlinutil.gpx.startDate
import java.util.Date

class TrackInfo(
    val name: String,
    val description: String,
    val track: Track,
    val isRecording: Boolean = false,
    val recordingStartDate: Date? = null,
) {
    val elevationProfile: ElevationProfile = TrackUtil.elevationProfile(track)
    /**
     * Falls back to the first dated point of the first segment only; the result is null if that
     * segment has no dated points.
     */
    val startDate = recordingStartDate
        ?: track.segments.firstOrNull()?.points?.mapNotNull { it.date }?.firstOrNull()
    val distance = elevationProfile.distance()

    val durationSeconds: Long? = computeDurationSeconds()

    val averageSpeedKmh: Double? = durationSeconds?.let {
        // Distance is divided by 1000 and the duration is converted to hours; for example, 15000
        // over 3600 seconds gives 15.0.
        distance / 1000 / (it.toDouble() / 3600.0)
    }

    private fun computeDurationSeconds(): Long? {
        val durationSeconds = if (isRecording) {
            // For recording tracks we compute the actual recording time
            var durationSeconds = 0L
            // The first segment starts at startDate and later ones at their own start; the last
            // segment runs until now, and the others end at their own end date.
            track.segments.forEachIndexed { i, trackSegment ->
                val start = when {
                    i == track.segments.size - 1 -> {
                        if (i == 0) startDate else trackSegment.startDate()
                    }
                    else -> {
                        if (i == 0) startDate else trackSegment.startDate()
                    }
                }
                val end = when {
                    i == track.segments.size - 1 -> Date()
                    else -> trackSegment.endDate()
                }
                // A segment missing either date adds nothing to the total.
                durationSeconds += if (start != null && end != null) {
                    (end.time - start.time) / 1000
                } else 0
            }

            durationSeconds
        } else {
            // For non-recording tracks we just add up the segment durations.
            track.segments.sumOf { it.durationSeconds() }
        }

        // Totals of zero or less become null, which also makes averageSpeedKmh null and so avoids
        // a division by zero.
        return if (durationSeconds > 0) durationSeconds else null
    }

    fun elevationProfileImage(context: Context, widthDp: Float) = TrackUtil.elevationProfileImage(
        context,
        elevationProfile,
        widthDp
    )

}
