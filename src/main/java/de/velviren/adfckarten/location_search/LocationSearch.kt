/*
 * Loads a semicolon-separated location table and answers text searches against it. Construction
 * starts loadFuture, which deletes the files listed as old, extracts the current CSV from a zipped
 * asset if it is missing, and parses it into a list sorted by lowercased name. search chains onto
 * loadFuture, so queries made before loading ends wait for it. Every search replaces the shared
 * cancelable, so an older search still filtering stops and yields an empty list. Results are
 * substring matches ordered by exact match first, then higher rank, then nearness to the user.
 */
package de.velviren.adfckarten.location_search

import android.content.Context
import android.util.Log

import com.csvreader.CsvReader

import de.ralrolix.androidutilkotlin.Cancelable
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.chain
import de.ralrolix.kotlinutil.unzip
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.Config

import java.io.FileInputStream

class LocationSearch(val context: Context) {
    val TAG = javaClass.name

    class Location(val name: String, val lat: Float, val lon: Float, val rank: Int) {
        val nameLowercased = name.lowercase()
    }

    class RankComparator : Comparator<Location> {
        override fun compare(o1: Location, o2: Location): Int {
            // Higher rank sorts first: rank 5 comes before rank 2.
            if (o1.rank > o2.rank) return -1
            if (o2.rank > o1.rank) return 1
            return 0
        }
    }

    class MatchComparator(val searchTextTrimmedAndLowercased: String) : Comparator<Location> {
        override fun compare(o1: Location, o2: Location): Int {
            // Both strings are already lowercase, so a case-sensitive equals is enough. Exact
            // matches score 0 and others 1, so exact matches sort first.
            val aNotMatch = if (!searchTextTrimmedAndLowercased.equals(o1.nameLowercased, false)) 1 else 0
            val bNotMatch = if (!searchTextTrimmedAndLowercased.equals(o2.nameLowercased, false)) 1 else 0
            return aNotMatch.compareTo(bNotMatch)
        }
    }

    class DistanceComparator(val currentUserLocation: android.location.Location) : Comparator<Location> {
        override fun compare(o1: Location, o2: Location): Int {
            // The distance is recomputed on every comparison, not cached per location.
            val d1 = GeoLocations.distance(currentUserLocation.latitude, currentUserLocation.longitude,
                o1.lat.toDouble(), o1.lon.toDouble(), 0.0, 0.0)
            val d2 = GeoLocations.distance(currentUserLocation.latitude, currentUserLocation.longitude,
                o2.lat.toDouble(), o2.lon.toDouble(), 0.0, 0.0)
            return d1.compareTo(d2)
        }
    }

    private var cancelable: Cancelable? = null

    /**
     * Marks the running search as cancelled and drops it. A later search creates a fresh token.
     */
    fun cancelSearching() {
        cancelable?.isCanceled = true
        cancelable = null
    }

    val loadFuture: Future<List<Location>> = Future.async {
        migrate()
        load()
    }

    fun search(text: String, currentUserLocation: android.location.Location?): Future<List<Location>> {
        // Stops any earlier search before starting this one.
        cancelable?.isCanceled = true
        // The local token is captured by the task below, so each task checks its own flag and not
        // the field that later searches overwrite.
        val cancelable = Cancelable()
        this.cancelable = cancelable

        val searchTrimmedAndLowercased = text.trim().lowercase()

        return loadFuture.chain { locations ->
            Future.async {
                // filter matches
                val distanceComparator = if (currentUserLocation != null) DistanceComparator(currentUserLocation) else null
                val matchComparator = MatchComparator(searchTrimmedAndLowercased)
                val rankComparator = RankComparator()

                val results = ArrayList<Location>()

                for (location in locations) {
                    // Cancellation is only checked during the filter loop, not during the sorts.
                    if (cancelable.isCanceled) return@async listOf()
                    if (location.nameLowercased.contains(searchTrimmedAndLowercased)) {
                        results.add(location)
                    }
                }

                // stable sorts: exact matches first, then by rank, then by distance
                return@async results.optionallySortedWith(distanceComparator).sortedWith(rankComparator).sortedWith(matchComparator)
            }
        }
    }


    private fun migrate() {
        for (oldFile in Config.shared.locationCSVFilesOld) {
            if (oldFile.exists()) {
                oldFile.delete()
            }
        }
    }

    private fun load(): List<Location> {
        // synchronous, called from a background thread

        if (!Config.shared.locationCSVFileCurrent.exists()) {
            // Extraction only runs when the current CSV is absent, so it happens once per install
            // of that file.
            context.assets.open(Config.shared.locationCSVFileCurrentZipAssetName).use { inputStream ->
                unzip(inputStream, Config.shared.locationCSVFileCurrent.parentFile!!, null, null)
            }
        }

        // Reached when the archive did not contain the expected file.
        if (!Config.shared.locationCSVFileCurrent.exists()) {
            // fail now
            throw IllegalStateException("Location database does not exist after extracting")
        }

        val locations = ArrayList<Location>()

        FileInputStream(Config.shared.locationCSVFileCurrent).use { inputStream ->
            val csvReader = CsvReader(inputStream, ';', Charsets.UTF_8)
            csvReader.readRecord() // skip header
            while (csvReader.readRecord()) {
                try {
                    // Columns are name, latitude, longitude and rank. A row that throws while
                    // parsing, for example on a non-numeric latitude, is logged and skipped, so
                    // loading continues.
                    locations.add(Location(csvReader.get(0), csvReader.get(1).toFloat(), csvReader.get(2).toFloat(), csvReader.get(3).toInt()))
                } catch (ex: Exception) {
                    Log.e(TAG, "Unable to parse location record " + csvReader.values)
                }
            }
        }

        Log.i(TAG, "Found ${locations.size} locations")

        // Gives a name-ordered list. Null elements compare as equal instead of throwing.
        locations.sortWith { a, b ->
            if (a == null) return@sortWith 0
            if (b == null) return@sortWith 0
            return@sortWith a.nameLowercased.compareTo(b.nameLowercased)
        }

        return locations
    }

}

/**
 * Returns the same list unchanged when no comparator is given, as in a search without a user
 * location.
 */
fun <T> List<T>.optionallySortedWith(c: Comparator<T>?): List<T> {
    return if (c != null) sortedWith(c) else this
}
