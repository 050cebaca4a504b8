/*
 * Holds the app's fixed settings for one Android context: storage directories, zoom and tile
 * limits, content page addresses, and nested groups for the shop, routing, track packages and tour
 * suggestions. Most directories are built once at construction from dataDir, so the storage choice
 * made there decides where every one of them lives. Tracks builds its code-check address through
 * the shared instance rather than its own parent. Constructing a Config also creates the tmp
 * directory on disk.
 */
package de.velviren.adfckarten

import android.content.Context
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.misc.internalDataDir
import java.io.File
import java.net.URL

class Config(val context: Context) {
    companion object {
        const val appCenterSecret = "APP_CENTER_SECRET_PLACEHOLDER"

        /**
         * Read from App.shared, so App must be initialised before anything reads this, including
         * Tracks.checkCodeURL.
         */
        val shared: Config get() = App.shared.config
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and then the internal
     * data dir is used instead; canonicalFile resolves relative segments and symlinks.
     */
    val dataDir = (context.getExternalFilesDir(null)?.canonicalFile ?: context.internalDataDir().canonicalFile)
    val offlineDir = dataDir.appendingPathComponent("offline")

    class ExternalStorageNotAvailableException(message: String) : Exception(message)

    val downloadDir = dataDir.appendingPathComponent("download")

    val tileSize = 512

    val minZoomLevel = 5
    val maxTileZoomLevel = 13
    val maxZoomLevelFractional = 17.0

    /**
     * The GeoTIFF limits are separate from the general ones, with a fractional limit of 14.5
     * against a display limit of 14.
     */
    val maxGeoTiffZoomLevelFractional = 14.5
    val maxGeoTiffDisplayZoomLevel = 14

    val maxDisplayZoomLevel = 17

    val markerThumbnailSize = 64

    val imprintURL = "http://content-host.example/imprint-android/impressum_android.html"
    val privacyURL = context.getString(R.string.privacy_policy_url)
    val helpURL = "http://content-host.example/tutorial-android/tutorial.html"
    val termsOfUseURL = "http://content-host.example/imprint-android/nutzungsbedingungen_android.html"
    val restorePurchasesNotesURL = "http://content-host.example/tutorial-android/wiederherstellung_android.html"

    val shop = Shop()

    class Shop {
        val baseUrl = "http://content-host.example"

        // 60 * 1000 milliseconds is one minute.
        val distancesUpdateDelayMillis: Long = 60 * 1000

        val graceAllAccessPackageExplanationURL = baseUrl + "/free-flatrate-explanation-android.html"
    }

    /**
     * These older file names sit in the same location folder as the current file below and differ
     * only by their version suffix.
     */
    val locationCSVFilesOld = listOf(
            dataDir.appendingPathComponent("location").appendingPathComponent("location.csv"),
            dataDir.appendingPathComponent("location").appendingPathComponent("location-1_1.csv")
            )

    val locationCSVFileCurrent = dataDir.appendingPathComponent("location").appendingPathComponent("location-1_2.csv")
    /**
     * The zipped asset name is the current CSV name with .zip added.
     */
    val locationCSVFileCurrentZipAssetName = "location-1_2.csv.zip"

    val backendBaseURL = URL("https://api-host.example/backend/")

    val routing = Routing()

    class Routing {
        // Each call to serviceURL draws again, so two calls in a row may return different servers.
        private val serviceURLs = listOf(
                "https://route-a.example/routing_service",
                "https://route-b.example/routing_service",
                "https://route-c.example/routing_service"
        )

        // Picks one of the routing servers at random
        fun serviceURL(): String = serviceURLs.random()

        val apiKey = "ROUTING_API_KEY_PLACEHOLDER"

        // 15 km/h in m/s
        val estimatedSpeed = 15.0 * 1000.0 / 3600.0
    }

    val tracks = Tracks()

    class Tracks {
        // Being a function, this reads Settings on every call, so it follows the current
        // mapExternalFilesDir rather than dataDir.
        fun codeTrackPackagesDir() = Settings.shared().mapExternalFilesDir.appendingPathComponent("track-packages")

        val codeTrackPackagesHelp1Url = "http://content-host.example/gpx-packages-inhalte.html"
        val codeTrackPackagesHelp2Url = "http://content-host.example/gpx-packages-wo-ist-code.html"

        // Adds three path segments to the backend base, with the code as the last segment.
        fun checkCodeURL(code: String) = shared.backendBaseURL
                .appendingPathComponent("adfc_karten_track_packages")
                .appendingPathComponent("checkGPXPackageCode")
                .appendingPathComponent(code)
    }

    val tourSuggestions = TourSuggestions()

    class TourSuggestions {
        val url = URL("http://content-host.example/tour-suggestions")

        val stagingUrl = URL("http://content-host.example/tour-suggestions-staging")
    }

    val userTracksDirectory = dataDir.appendingPathComponent("usertracks")

    val userLocationsDirectory = dataDir.appendingPathComponent("userlocations")

    /**
     * mkdirs runs once at construction and its result is ignored; only the directory is created,
     * not photo.jpg.
     */
    val takePhotoFile: File = dataDir.appendingPathComponent("tmp").apply { mkdirs() }.appendingPathComponent("photo.jpg")
}
