/*
 * Holds what a list row shows for one stored track: its GPX file, name, optional logo and number,
 * distance and elevation totals.
 */
package de.velviren.adfckarten.tracks

import android.graphics.Bitmap
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import java.io.File

class TrackRowInfo(
        val activeTrackId: String,
        val gpxFile: File,
        val name: String,
        val logoImageFilename: String?,
        val trackNumber: Int?,
        val logoImage: Bitmap?,
        val krz: String?,
        val distance: Double,
        val elevationTotals: ElevationProfile.Totals
)
