/*
 * Downloads the shop catalogue from the configured base URL, parses it into a ShopData, and
 * mirrors each raw file into the offline directory so the same data can be rebuilt without
 * network. get() serves the in-memory copy for up to an hour and hands concurrent callers the one
 * running Future. When a load fails, get() falls back first to earlier in-memory data and then to
 * the offline files. Successful network results are published through shopDataObservable, which
 * updatePurchasedMaps watches once to refresh purchased maps.
 */
package de.velviren.adfckarten.shop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.Result
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.kotlinbase.Observable
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.SimpleXMLElement
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.mapObjects
import de.ralrolix.kotlinutil.parse
import de.ralrolix.kotlinutil.toJSONArray
import de.ralrolix.kotlinutil.toJSONObject
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.base.RegionAreas
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.Date

class ShopDataLoader {
    /**
     * Set only while a load runs; the completion callback clears it, so the next get() after
     * completion starts a fresh load.
     */
    private var loadingFuture: Future<ShopData>? = null
    /**
     * Set only after a successful network load; offline fallbacks leave it unchanged, so expiry is
     * measured from real downloads.
     */
    private var downloadTimestamp: Date? = null

    val shopDataObservable = Property<ShopData?>(null)

    fun get(forceReload: Boolean = false): Future<ShopData> {
        val data = shopDataObservable.value
        val ts = downloadTimestamp

        if (data != null && !forceReload && ts != null) {
            val diff = System.currentTimeMillis() - ts.time
            // Example: data loaded 59 minutes ago is returned as is, while data loaded 61 minutes
            // ago triggers a new load.
            if (diff < ExpireTimeMillis) {
                return Future(data)
            }
        }

        // A running load is joined even when forceReload is true.
        if (loadingFuture != null) {
            return loadingFuture!!
        }

        val future = Future<ShopData>()
        loadingFuture = future
        // load() runs off the calling thread. loadingFuture is cleared before the result is set,
        // so code reacting to the result can start a new load.
        Future.async { load() }.observe { result ->
            loadingFuture = null

            when (result) {
                is Result.Success<ShopData> -> {
                    shopDataObservable.value = result.value
                    downloadTimestamp = Date()
                    future.result = result
                }
                is Result.Failure -> {
                    // On network failure, earlier data is reported as success even if expired.
                    // downloadTimestamp stays old, so the next get() tries the network again.
                    val d = shopDataObservable.value
                    if (d != null) {
                        future.result = Result.Success(d)
                    }
                    else {
                        // Fall back to the cached copy; report the original failure if that fails too
                        Future.async { loadOffline() }
                            .onSuccess { it ->
                                future.result = Result.Success(it)
                            }
                            .onFailure {
                                future.result = result
                            }
                    }
                }
            }

            // Runs after both success and the stale-data fallback. Data from loadOffline() is not
            // stored in shopDataObservable, so it is not passed here.
            shopDataObservable.value?.let { App.shared.productsManager.update(it) }
        }
        return future
    }

    fun updatePurchasedMaps() {
        // The observer acts on the first non-null value and then removes itself. The removal is
        // posted to the main looper so it happens outside the callback.
        var token: Observable.Token? = null
        token = shopDataObservable.bind() {
            it?.let {
                App.shared.purchasedMaps.updatePurchasedMaps(
                    App.shared.productsManager.purchases,
                    it.mapDescriptions
                )
                token?.let {
                    Handler(Looper.getMainLooper()).post {
                        shopDataObservable.removeObserver(it)
                    }
                }
            }
        }

    }

    /**
     * Returns the current data without starting a load or checking expiry.
     */
    fun shopDataIfLoaded(): ShopData? {
        return shopDataObservable.value
    }

    /**
     * Blocking network load. Each file is parsed before its offline copy is written, so a
     * malformed download throws before overwriting that file. Files handled earlier in the
     * sequence have already been replaced by then.
     */
    private fun load(): ShopData {
        val baseUrl = Config.shared.shop.baseUrl

        val regionsJson = URL("$baseUrl/regions.json")

        val serienJson = URL("$baseUrl/serien.json")
        val mapsJson = URL("$baseUrl/maps-3.0.json")
        val overviewJson = URL("$baseUrl/overview-imagemap.json")
        val overviewImage = URL("$baseUrl/overview-imagemap.png")
        val regionsKML = URL("$baseUrl/regions.kml")
        val kmlInfo = URL("$baseUrl/kml-colors.v2.json")

        offlineDir.mkdirs()

        // Tags this thread's socket traffic for network statistics.
        TrafficStats.setThreadStatsTag(43)

        val regionsText = regionsJson.readBytes().toString(Charsets.UTF_8)
        val regionsJSONArray = regionsText.toJSONArray()
        val regions = regionsJSONArray.mapObjects { Region(it) }
        offlineRegionsFile.writeText(regionsText)

        val serientext = serienJson.readBytes().toString(Charsets.UTF_8)
        val serienJSONArray = serientext.toJSONArray()
        val serien = serienJSONArray.mapObjects { Serie(it) }
        offlineSerienFile.writeText(serientext)

        val mapsJSONText = mapsJson.readBytes().toString(Charsets.UTF_8)
        val mapsJSONArray = mapsJSONText.toJSONArray()
        val mapDescriptions = mapsJSONArray.mapObjects { MapDescription(it) }
        offlineMapsFile.writeText(mapsJSONText)

        val overviewText = overviewJson.readBytes().toString(Charsets.UTF_8)
        val overview = overviewText.toJSONObject()
        offlineOverviewJsonFile.writeText(overviewText)

        // The image is decoded and then re-encoded as PNG at quality 100, rather than saved byte
        // for byte.
        val bitmap = overviewImage.openStream().use { imageStream ->
            BitmapFactory.decodeStream(imageStream)
        }
        FileOutputStream(offlineOverviewImageFile).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        val kmlText = regionsKML.readBytes().toString(Charsets.UTF_8)
        val kml = SimpleXMLElement.parse(kmlText.byteInputStream())
        offlineRegionsKMLFile.writeText(kmlText)

        val regionColorsText = kmlInfo.readBytes().toString(Charsets.UTF_8)
        val regionColors = KMLColorsInfo(regionColorsText.toJSONArray())
        offlineKMLInfoFile.writeText(regionColorsText)

        val regionAreas = RegionAreas(kml)

        // The final false marks network data; loadOffline() passes true.
        return ShopData(regions, serien, mapDescriptions, overview, bitmap!!, regionAreas, regionColors, false)
    }

    /**
     * Reads the seven files that load() writes. A missing file or a parse error throws, and get()
     * then reports the original network failure instead.
     */
    internal fun loadOffline(): ShopData {
        val regions = offlineRegionsFile.readText().toJSONArray().mapObjects { Region(it) }

        val serien = offlineSerienFile.readText().toJSONArray().mapObjects { Serie(it) }

        val mapsJSONText = offlineMapsFile.readText()
        val mapsJSONArray = mapsJSONText.toJSONArray()
        val mapDescriptions = mapsJSONArray.mapObjects { MapDescription(it) }
        offlineMapsFile.writeText(mapsJSONText)

        val overview = offlineOverviewJsonFile.readText().toJSONObject()

        val bitmap = FileInputStream(offlineOverviewImageFile).use { stream ->
            BitmapFactory.decodeStream(stream)
        }

        val kml = FileInputStream(offlineRegionsKMLFile).use { stream ->
            SimpleXMLElement.parse(stream)
        }

        val regionColors = KMLColorsInfo(offlineKMLInfoFile.readText().toJSONArray())

        val regionAreas = RegionAreas(kml)

        return ShopData(regions, serien, mapDescriptions, overview, bitmap!!, regionAreas, regionColors, true)
    }


    companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
         */
        val ExpireTimeMillis = (60 * 60 * 1000).toLong()

        private val offlineDir = Config.shared.offlineDir

        /**
         * Each offline file uses the same name as its remote counterpart in load().
         */
        private val offlineRegionsFile = offlineDir.appendingPathComponent("regions.json")
        private val offlineSerienFile = offlineDir.appendingPathComponent( "serien.json")
        private val offlineMapsFile = offlineDir.appendingPathComponent("maps-3.0.json")
        private val offlineOverviewJsonFile = offlineDir.appendingPathComponent("overview-imagemap.json")
        private val offlineOverviewImageFile = offlineDir.appendingPathComponent("overview-imagemap.png")
        private val offlineRegionsKMLFile = offlineDir.appendingPathComponent("regions.kml")
        private val offlineKMLInfoFile = offlineDir.appendingPathComponent("kml-colors.v2.json")

    }
}
