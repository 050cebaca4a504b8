/*
 * Builds display text, a color and a bitmap for tracks and for the track recorder. Each
 * description builds optional "name: value" lines with propertyLine, which gives null when the
 * value is missing, and passes the list to join. The recording status text and color check the
 * recorder's state in the same order.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.gpx.ElevationProfileImage
import de.ralrolix.kotlinutil.SimpleFormatting
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.gpx.Track
import de.velviren.adfckarten.R
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.misc.join
import kotlin.math.roundToInt

object TrackUtil {

    fun elevationProfile(track: Track): ElevationProfile =
        ElevationProfile(track).smoothed(5.0)


    /**
     * Null totals give null, so propertyLine drops the elevation line; up 120 and down 80 give
     * "+120 m / -80 m".
     */
    fun altDiffStr(totals: ElevationProfile.Totals?): String? =
        totals?.let { "+${it.up} m / -${it.down} m" }

    fun trackPropertiesDescription(
        c: Context, info: TrackInfo, includeDate: Boolean
    ): String {
        // The start line is null unless includeDate is true and the track has a start date.
        val startLine = ifTrue(includeDate) {
            info.startDate?.let { date ->
                propertyLine(c, R.string.start, SimpleFormatting.formatDate(date))
            }
        }
        val durationLine = propertyLine(c, R.string.duration,
            info.durationSeconds?.let {
                // The Long seconds are narrowed to Int before formatting.
                SimpleFormatting.formatDurationInSeconds(it.toInt())
            }
        )
        val distanceLine = propertyLine(c, R.string.distance,
            SimpleFormatting.formatDistanceInMeters(info.distance)
        )
        val avgSpeedLine = propertyLine(c, R.string.average_speed,
            info.averageSpeedKmh?.let { SimpleFormatting.formatDecimalNumber(it) + " km/h" }
        )
        // A maximum altitude of -1000 or lower counts as having no elevation data, so the totals
        // are null and the elevation line is left out.
        val elevationTotals = if (info.elevationProfile.maxAltitude > -1000) {
            info.elevationProfile.totals
        } else null
        val altDiffLine = propertyLine(c, R.string.altdiff, altDiffStr(elevationTotals))

        return listOf(startLine, durationLine, distanceLine, avgSpeedLine, altDiffLine).join("\n")
    }

    fun trackRecordingPropertiesDescription(c: Context, info: TrackInfo): String {
        val durationLine = propertyLine(c, R.string.duration_short,
            info.durationSeconds?.let {
                SimpleFormatting.formatDurationInSeconds(it.toInt())
            }
        )
        // A distance of zero is left out here, while the full description always shows a distance
        // line.
        val distanceLine = propertyLine(c, R.string.distance_short,
                if (info.distance > 0.0)
                    SimpleFormatting.formatDistanceInMeters(info.distance)
                else
                    null
        )
        val avgSpeedLine = propertyLine(c, R.string.average_speed_short,
            info.averageSpeedKmh?.let { SimpleFormatting.formatDecimalNumber(it) + " km/h" }
        )
        return listOf(durationLine, distanceLine, avgSpeedLine).join("\n")
    }

    fun elevationProfileImage(context: Context, elevationProfile: ElevationProfile, widthDp: Float): Bitmap {
        val epi = ElevationProfileImage(context, elevationProfile)
        // The green channel is 255 * 0.7 = 178.5, which rint rounds to the even 178.0, giving
        // rgb(128, 178, 128).
        epi.fillPaint.color = Color.rgb(128, Math.rint(255 * 0.7).roundToInt(), 128)
        // Before the first layout a view's width is 0, so a 300 dp image is drawn; onLayout redraws it.
        return epi.image(if (widthDp > 0f) widthDp else 300f)
    }

    /**
     * Returns null for a null value, so the caller's list has no line for it; otherwise the
     * resource text, ": " and the value.
     */
    private fun propertyLine(context: Context, nameResId: Int, value: String?): String? =
        value?.let { context.getString(nameResId) + ": " + it }

    /**
     * Each missing argument gives a null part, and the parts are passed to join with ", ".
     */
    fun shortInfo(distance: Double?, altDiffTotals: ElevationProfile.Totals?, durationSeconds: Long?): String {
        val distanceStr = distance?.let { SimpleFormatting.formatDistanceInMeters(it) }
        val altDiffStr = altDiffStr(altDiffTotals)
        val durationStr = durationSeconds?.let {
            SimpleFormatting.formatDurationInSeconds(it.toInt())
        }
        return listOf(distanceStr, altDiffStr, durationStr).join(", ")
    }


    /**
     * Order matters: a recorder that is not recording shows "--" whatever its start date, and
     * paused is only checked once a start date exists.
     */
    fun recordingStatusText(context: Context, trackRecorder: TrackRecorder): String = when {
            !trackRecorder.isRecording -> "--"
            trackRecorder.startDate == null -> context.getString(R.string.track_recording_not_started)
            trackRecorder.isPaused -> context.getString(R.string.track_recording_paused)
            else -> context.getString(R.string.track_recording_running)
        }

    /**
     * Follows the same order as recordingStatusText; not recording and not yet started both use
     * the content text color.
     */
    fun recordingStatusColor(trackRecorder: TrackRecorder): Int = when  {
                !trackRecorder.isRecording -> AppStyle.config.contentTextColor
                trackRecorder.startDate == null -> AppStyle.config.contentTextColor
                trackRecorder.isPaused -> AppViews.trackPauseColor
                else -> AppViews.trackRecordingColor
            }

}

/**
 * f runs only when condition is true; otherwise null is returned without calling it.
 */
fun <T> ifTrue(condition: Boolean, f: () -> T): T? =
    if (condition) f() else null
