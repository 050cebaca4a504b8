/*
 * Parses a bundled GPX file on a background thread into one merged track, along with its
 * description, smoothed elevation profile, distance and an optional logo bitmap. The constructor
 * fills the fields in order. The rwinfo metadata element supplies the name, the identifiers and
 * the logo filename. When no logo filename results, a number found in the GPX name is drawn as the
 * image instead.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import de.ralrolix.kotlinutil.gpx.ElevationProfile
import de.ralrolix.kotlinutil.gpx.GPX
import de.ralrolix.kotlinutil.gpx.Track
import de.ralrolix.kotlinutil.gpx.distance
import de.ralrolix.kotlinutil.sibling
import de.ralrolix.kotlinutil.inputStreamOrNull
import de.velviren.adfckarten.App
import java.io.File

/**
 * Returns the name of the first track that has one, or null when the list is empty or no track is
 * named.
 */
private fun firstTrackName(tracks: List<Track>): String? {
    for (track in tracks) {
        val name = track.name
        if (name != null) return name
    }
    return null
}

/**
 * ADFC Tracks come with the APP.
 * These tracks also come with a logo.
 */
class BuiltinTrack(context: Context, val gpxFile: File) {

    val track: Track
    val description: String?
    val elevationProfile: ElevationProfile
    val distance: Double
    val bvaId: Int?
    val krz: String?
    val bvaId_krz: String?
    val logoImageFilename: String?
    val logoImage: Bitmap?
    val trackNumber: Int?

    init {
        // Parsing and bitmap decoding read files, so constructing this on the main looper throws
        // IllegalStateException.
        check(Looper.myLooper() !== Looper.getMainLooper()) {
            "May not be called from main thread"
        }

        val gpx = GPX(gpxFile)
        val rwinfo = gpx.metadata?.child("cmt")?.child("rwinfo")
        val trackName = rwinfo?.attribute("name") ?: firstTrackName(gpx.tracks) ?: gpx.name()
        // The segments of every track are joined into one Track, so a multi-track file shows as a
        // single route.
        track = Track(trackName, gpx.tracks.flatMap { it.segments })
        description = gpx.description()
        elevationProfile = ElevationProfile(track).smoothed(5.0)
        distance = elevationProfile.distance()
        bvaId = rwinfo?.intAttribute("bva_id")
        krz = rwinfo?.attribute("krz")
        // Example: bvaId 42 and krz "ABC" give "0042_ABC"; if either is missing the result is
        // null.
        bvaId_krz = if (bvaId == null || krz == null) null else String.format("%04d_%s", bvaId, krz)
        logoImageFilename = rwinfo?.attribute("logo_file_name") ?: (bvaId_krz?.let { "$it.png" })

        // load image
        if (logoImageFilename != null) {
            trackNumber = null
            logoImage = try {
                gpxFile.sibling(logoImageFilename).inputStreamOrNull()?.use {
                    BitmapFactory.decodeStream(it)
                }
            } catch (e: Throwable) {
                App.shared.analyticsService.error("load_track_logo_image", logoImageFilename)
                null
            }
        } else {
            trackNumber = gpx.name()?.let {
                // Only the first run of digits counts, so "Route 7b" yields 7.
                numberRegex.find(it)?.value?.toInt()
            }
            logoImage = if (trackNumber != null) {
                TrackNumberImage(context, trackNumber).bitmap
            } else {
                null
            }
        }
    }

    companion object {
        private val numberRegex = Regex("[0-9]+")
    }
}
