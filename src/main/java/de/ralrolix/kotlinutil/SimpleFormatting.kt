/*
 * Turns dates, durations, distances and byte counts into short display strings using shared,
 * pre-built formatters. The DecimalFormat patterns carry their unit as a literal suffix and round
 * to the digits they show. Each function first picks a unit range by comparing the value against
 * fixed thresholds.
 */
package de.ralrolix.kotlinutil

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object SimpleFormatting {

    val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
    val timeFormat = SimpleDateFormat("HH:mm")

    private val secondsFormat = DecimalFormat("0 s")
    private val minutesFormat = DecimalFormat("0 min")
    private val hoursFormat = DecimalFormat("0 h")
    private val mFormat = DecimalFormat("0 m")
    private val kmFormat = DecimalFormat("0.# km")
    private val decimalNumberFormat = DecimalFormat("0.#")

    fun formatDate(date: Date) : String {
        // 86400_000 ms is one day, measured either before or after now, so a date 23 hours in the
        // past also shows only its time.
        return if (abs(date.time - System.currentTimeMillis()) < 86400_000) {
            // if less than a day away from now, show only the time
            timeFormat.format(date)
        } else {
            "${dateFormat.format(date)}, ${timeFormat.format(date)}"
        }
    }

    fun formatDurationInSeconds(seconds: Int) : String {
        return when {
            abs(seconds) < 60 -> secondsFormat.format(seconds)
            abs(seconds) < 3600 -> minutesFormat.format((seconds / 60.0).roundToInt())
            else -> {
                // E.g. 3690 s: 61.5 rounds to 62 minutes, hours is 1, giving "1 h 2 min". Hours come from
                // the rounded minutes, so 7190 s gives "2 h 0 min".
                val minutes = (seconds / 60.0).roundToInt()
                val hours = floor(minutes / 60.0)
                "${hoursFormat.format(hours)} ${minutesFormat.format(minutes - hours * 60)}"
            }
        }
    }

    fun formatDistanceInMeters(meters: Double) : String {
        return when {
            // E.g. 1500.0 falls to the second case and gives "1.5 km", 25400.0 gives "25 km", and
            // 999.6 stays in the first case but rounds to "1000 m".
            meters < 1000 -> mFormat.format(meters)
            meters < 10_000 -> kmFormat.format(meters / 1000)
            else -> "${(meters / 1000).roundToInt()} km"
        }
    }

    fun formatDecimalNumber(number: Double) : String {
        return decimalNumberFormat.format(number)
    }

    fun formatFileSize(byteCount: Long): String {
        return when {
            // Comparisons are strict, so exactly 1024 bytes stays "1024 B", while 1536 bytes gives
            // 1.5 and "1.5 KB".
            byteCount > 1073741824 -> "${formatDecimalNumber(byteCount / 1073741824.0)} GB"
            byteCount > 1048576 -> "${formatDecimalNumber(byteCount / 1048576.0)} MB"
            byteCount > 1024 -> "${formatDecimalNumber(byteCount / 1024.0)} KB"
            else -> "$byteCount B"
        }
    }


}
