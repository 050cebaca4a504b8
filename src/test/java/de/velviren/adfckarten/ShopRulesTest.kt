/*
 * Checks the rules beneath the shop screens. ShopDataLoader falls back to its offline copy, and
 * ShopUtil.setupButtons decides which buttons show. InstalledMaps counts a map only with both its
 * pref entry and its folder. Purchases from BillingStandIn keep paid maps, and MapInstaller and
 * the install queue are checked when cancelled. place() writes the installed state directly and
 * registers a fresh InstalledMaps that reads it. tearDown resets BillingStandIn and finishes
 * background work, so that state does not carry into the next test.
 */
package de.velviren.adfckarten

import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import de.ralrolix.androidutilkotlin.Result
import de.ralrolix.androidutilkotlin.view.BorderedTextButton
import de.ralrolix.kotlinutil.ProgressHandler
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.map.MapFileStorageAccess
import de.velviren.adfckarten.shop.MapDescription
import de.velviren.adfckarten.shop.MapInstaller
import de.velviren.adfckarten.shop.MapProgressHandler
import de.velviren.adfckarten.shop.ShopData
import de.velviren.adfckarten.shop.ShopDataLoader
import de.velviren.adfckarten.shop.ShopUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.io.File
import java.net.URL

/** The rules the shop's jobs rest on (ShopTest drives the jobs). */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun tearDown() {
        BillingStandIn.reset()
        Ui.finishBackgroundWork()
    }

    @Test
    fun offlineCopyStandsInWhenTheServerFails() {
        Ui.startApp()
        Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null }
        // The server no longer has the shop's files.
        Config.Shop::class.java.getDeclaredField("baseUrl").run {
            isAccessible = true
            set(Config.shared.shop, "http://content-host.example/gone")
        }
        var result: Result<ShopData>? = null
        // A new loader, not the app's, so its result comes from this failed fetch.
        ShopDataLoader().get().observe { result = it }
        Ui.waitUntil { result != null }
        val data = (result as Result.Success).value
        assertTrue(data.isOffline)
        // The list is compared as it is, with order and repeats, so the copy keeps both entries of
        // 103.
        assertEquals(listOf("101", "102", "103", "103"), data.mapDescriptions.map { it.id })
        // The region areas also come from the offline copy, with exactly one area for map 102.
        assertEquals(1, data.regionAreas.areas.count { it.mapId == "102" })
    }

    @Test
    fun downloadIsOfferedForFreeMapsWithProductIdAndFile() {
        // Builds fresh views and calls setupButtons with a MapDescription made from the given JSON
        // fields. It returns whether the download view became visible, while the four other views
        // must stay hidden every time.
        fun downloadShown(json: String): Boolean {
            val download = View(app)
            val others = List(4) { View(app) }
            ShopUtil.setupButtons(false, MapDescription(JSONObject("""{"id": "9", "name": "N", $json}""")),
                BorderedTextButton(app, "", action = {}), download, others[0], others[1], others[2], others[3], null)
            assertTrue(others.none { it.visibility == View.VISIBLE })
            return download.visibility == View.VISIBLE
        }
        // A free map with both a product id and a file offers the download.
        assertTrue(downloadShown(""""free-download": true, "playstoreid": "p9", "file": "n.zip""""))
        // Without the product id, or without the file, there is no download.
        assertFalse(downloadShown(""""free-download": true, "file": "n.zip""""))
        assertFalse(downloadShown(""""free-download": true, "playstoreid": "p9""""))
        // A paid map without a price from the store offers nothing.
        assertFalse(downloadShown(""""playstoreid": "p9", "file": "n.zip""""))
    }

    @Test
    fun installedMapsNeedTheirEntryAndFolder() {
        // place registers a new InstalledMaps that reads this pref entry and folder.
        place("101" to 1.0f)
        val maps = InstalledMaps.shared()
        assertTrue(maps.isInstalled("101", 1.0f))
        // The version must match exactly; 2.0 does not count for an installed 1.0.
        assertFalse(maps.isInstalled("101", 2.0f))

        // Registered and saved, but without its folder it counts as not installed, and a new start drops it.
        maps.addInstalledMap("102", 2.0f)
        // No maps/102 folder exists, so it does not count in any version.
        assertFalse(maps.isInstalledAnyVersion("102"))
        // The pref still holds both entries, in the order they were added.
        val saved = JSONArray(installedMapsPref()).let { a -> (0 until a.length()).map { Map.fromJson(a.getJSONObject(it)) } }
        assertEquals(listOf(Map("101", 1.0f), Map("102", 2.0f)), saved)
        // A new InstalledMaps, as at app start, keeps only 101, whose folder exists.
        assertEquals(listOf(Map("101", 1.0f)), InstalledMaps(app).maps)
    }

    @Test
    fun unpaidStoreKeepsOnlyFreeInstalledMaps() {
        place("101" to 1.0f, "102" to 1.0f)
        Ui.startApp()
        // On start, with nothing bought, 102 leaves the list and its folder is deleted after that.
        Ui.waitUntil { InstalledMaps.shared().maps.size == 1 }
        assertEquals(listOf(Map("101", 1.0f)), InstalledMaps.shared().maps)
        Ui.waitUntil { !File(InstalledMaps.shared().mapsDir(), "102").exists() }
        assertTrue(app.purchasedMaps.mapIds.isEmpty())
    }

    @Test
    fun boughtMapIsKeptByItsMapId() {
        // The purchase's product id ends in 102, and the map is expected to be kept under that id.
        BillingStandIn.registerPurchase(Purchase(BillingClient.ProductType.INAPP, listOf("de.example.map.102"),
            System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED))
        place("102" to 1.0f)
        Ui.startApp()
        Ui.waitUntil { app.purchasedMaps.mapIds.isNotEmpty() }
        Ui.settle()
        assertEquals(listOf("102"), app.purchasedMaps.mapIds)
        assertEquals(listOf(Map("102", 1.0f)), InstalledMaps.shared().maps)
        // A single map purchase does not make the flatrate active.
        assertFalse(Settings.shared().isFlatrateActive)
    }

    @Test
    fun mapWithoutTracksPackageInstalls() {
        val base = Config.shared.shop.baseUrl
        MapInstaller(app, "101", 1.0f, URL("$base/maps-3.0/ffm-mitte.zip"), URL("$base/tracks-3.0/none-tracks.zip"))
            .execute(MapProgressHandler(Map("101", 1.0f)))
        // The tracks package was requested from StubServer even though the map has no tracks.
        assertTrue("GET $base/tracks-3.0/none-tracks.zip" in StubServer.requests())
        assertTrue(InstalledMaps.shared().isInstalled("101", 1.0f))
        // The package is unpacked under the map id, with a Tiles folder.
        assertTrue(File(InstalledMaps.shared().mapsDir(), "101/Tiles").isDirectory)

        // An update cancelled while unpacking has removed the old files: the map no longer counts as installed.
        val cancelAtUnpacking = object : ProgressHandler {
            override var progressValue: Float? = null
            override var isCanceled = false
            override var message: String? = null
                set(value) { field = value; isCanceled = isCanceled || value == app.getString(R.string.unpacking) }
        }
        MapInstaller(app, "101", 2.0f, URL("$base/maps-3.0/ffm-mitte.zip"), URL("$base/tracks-3.0/none-tracks.zip")).execute(cancelAtUnpacking)
        assertFalse(InstalledMaps.shared().isInstalledAnyVersion("101"))
    }

    @Test
    fun cancelledInstallWaitingInTheQueueDoesNotRun() {
        Ui.startApp()
        Ui.waitUntil { app.shopDataLoader.shopDataIfLoaded() != null }
        val shopData = app.shopDataLoader.shopDataIfLoaded()!!
        // While the test holds the storage lock, the install waits in the queue.
        synchronized(MapFileStorageAccess) {
            // download queues the install, which waits while the lock above is held.
            ShopUtil.download(app, shopData.latestVersionMapDescriptionWithId("101")!!)
            Ui.settle()
            // The install is cancelled while it is still queued.
            ShopUtil.cancelInstallationWhere { it == "101" }
        }
        // Installs run one after another, so once this one is done, the cancelled one has ended.
        ShopUtil.download(app, shopData.latestVersionMapDescriptionWithId("103")!!)
        // 2.0 is the version of 103 that the shop offers as latest.
        Ui.waitUntil { InstalledMaps.shared().isInstalled("103", 2.0f) }
        assertFalse(InstalledMaps.shared().isInstalledAnyVersion("101"))
    }

    /** Maps as the installer leaves them: a package folder each and their entries in the installedMaps pref. */
    private fun place(vararg maps: Pair<String, Float>) {
        val entries = JSONArray()
        for ((id, version) in maps) {
            // The system property stubserver.dir, with "stubs" as default, locates the packages
            // StubServer serves. Every placed map gets a copy of the same ffm-mitte package.
            File(System.getProperty("stubserver.dir", "stubs"), "data/content-host/maps-3.0/ffm-mitte")
                .copyRecursively(File(Settings.shared().mapExternalFilesDir, "maps/$id"))
            entries.put(Map(id, version).json())
        }
        // commit writes synchronously, so the InstalledMaps created next reads these entries.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("installedMaps", entries.toString()).commit()
        ServiceRegistry.register(InstalledMaps(app))
    }

    /**
     * Throws if the pref was never written.
     */
    private fun installedMapsPref() = PreferenceManager.getDefaultSharedPreferences(app).getString("installedMaps", null)!!
}
