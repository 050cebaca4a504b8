/*
 * Robolectric tests that write small PNG tiles into installed map folders and register those maps.
 * They then read back the bitmaps that the map screen's second TilesOverlay produces for given
 * tile coordinates. They check how packages layer over base, how listed-transparent tiles are
 * skipped, how missing zooms are cut from an ancestor, and when the tile disk cache is refreshed.
 * The MapTiles helper carries the data path: write lays a tile at id/Tiles/z/x/y.png, install
 * registers the map and settles the UI, rebuild posts the global map-changed notification, and
 * tile polls the overlay's provider until a drawable arrives.
 */
package de.velviren.adfckarten

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.map.GlobalMapChangedObservable
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.map.TileDiskCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.MapTileProviderBase
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The rules by which the map screen's regional-maps layer composes its tiles from the installed
 * maps' tile packages (AppMapTileProvider, TilePackage, TileDiskCache).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTilesTest {
    /**
     * Runs after every test, so work the test started is finished before the next test starts the
     * app.
     */
    @After
    fun finishBackgroundWork() = Ui.finishBackgroundWork()

    /**
     * none is the pixel an empty tile has; the other colours show which package or quarter a pixel
     * came from.
     */
    private val none = Color.TRANSPARENT
    private val red = Color.RED
    private val green = Color.GREEN
    private val blue = Color.BLUE
    private val yellow = Color.YELLOW

    // Zoom-13 tiles in Frankfurt, a column of its own for each test: tile loads that a test leaves
    // running may still write to the next test's cache, which the app's ServiceRegistry hands them.
    private val y = 2773

    @Before
    fun start() {
        Ui.startApp()
    }

    @Test
    fun packagesAreDrawnOverBaseWhateverTheInstallOrder() {
        // Columns step by four between tests, because a test may also use x+1 and x+2.
        val x = 4292
        // Map 7's tile is green on the left half and transparent on the right half, since bl and
        // br default to tl and tr.
        MapTiles.write("7", 13, x, y, green, none)
        MapTiles.write("base", 13, x, y, red)
        // Map 7 is installed before base, yet base must still end up beneath it.
        MapTiles.install("7")
        MapTiles.install("base")
        val tile = MapTiles.tile(13, x, y)
        // Pixel 100 lies in the left half and 400 in the right half, so green shows where map 7
        // paints and base's red shows through its transparent half.
        assertEquals(green, tile.getPixel(100, 256))
        assertEquals(red, tile.getPixel(400, 256))
    }

    @Test
    fun tileListedTransparentIsSkipped() {
        val x = 4296
        MapTiles.write("101", 13, x, y, green)
        MapTiles.write("101", 13, x + 1, y, green)
        // Keys are "z,x,y", so only column x is listed and x+1 keeps its green tile.
        File(InstalledMaps.shared().mapsDir(), "101/Tiles/info.json").writeText("""{"transparent-tiles": ["13,$x,$y"]}""")
        MapTiles.install("101")
        // The tile is transparent even though a green PNG for it exists on disk.
        assertEquals(none, MapTiles.tile(13, x, y).getPixel(256, 256))
        assertEquals(green, MapTiles.tile(13, x + 1, y).getPixel(256, 256))
    }

    @Test
    fun missingTileIsCutFromItsNearestAncestor() {
        val x = 4300
        // zoom 12 is missing: its tile comes from zoom 11, the tiles of zoom 14 from the quarters of zoom 13
        MapTiles.write("101", 11, x / 4, y / 4, blue)
        // Quarters: top left red, top right green, bottom left yellow, bottom right blue.
        MapTiles.write("101", 13, x, y, red, green, yellow, blue)
        MapTiles.install("101")
        // Zoom 12 tile (2150, 1386) has no file; its zoom 11 ancestor (1075, 693), which is x/4
        // and y/4, is all blue.
        assertEquals(blue, MapTiles.tile(12, x / 2, y / 2).getPixel(256, 256))
        // Zoom 14 tile (8600, 5546) halves to (4300, 2773), even in both directions, so it takes
        // the top left red quarter; x+1 takes the top right and y+1 the bottom left.
        assertEquals(red, MapTiles.tile(14, 2 * x, 2 * y).getPixel(256, 256))
        assertEquals(green, MapTiles.tile(14, 2 * x + 1, 2 * y).getPixel(256, 256))
        assertEquals(yellow, MapTiles.tile(14, 2 * x, 2 * y + 1).getPixel(256, 256))
        // where the package has no ancestor either, the tile stays empty
        assertEquals(none, MapTiles.tile(14, 0, 0).getPixel(256, 256))
        // an ancestor that does not decode is passed over for the next one
        File(InstalledMaps.shared().mapsDir(), "101/Tiles/12/${x / 2 + 1}/${y / 2}.png").run { parentFile!!.mkdirs(); writeText("no png") }
        // Zoom 13 tile (4302, 2773) halves to the broken (2151, 1386) at zoom 12, then falls
        // through to (1075, 693) at zoom 11, which is blue.
        assertEquals(blue, MapTiles.tile(13, x + 2, y).getPixel(256, 256))
    }

    @Test
    fun cachedTileIsServedUntilItsMapIsInvalidated() {
        val x = 4304
        MapTiles.write("101", 13, x, y, green)
        MapTiles.install("101")
        assertEquals(green, MapTiles.tile(13, x, y).getPixel(256, 256))
        // Cached tiles sit under the cache directory as z/x/y.png.
        val cached = File(InstalledMaps.shared().tileCacheDir(), "13/$x/$y.png")
        // The tile is served before its cache file appears, so the test waits for the file before
        // changing the package.
        Ui.waitUntil { cached.exists() }

        // A package changed on disk still shows the cached tile, also after the layer is rebuilt.
        MapTiles.write("101", 13, x, y, red)
        MapTiles.rebuild()
        assertEquals(green, MapTiles.tile(13, x, y).getPixel(256, 256))

        // The installer invalidates the map's tiles and their ancestors in the cache.
        ServiceRegistry.getOptional<TileDiskCache>()!!.invalidateForMapDirectory(File(InstalledMaps.shared().mapsDir(), "101"))
        MapTiles.rebuild()
        assertEquals(red, MapTiles.tile(13, x, y).getPixel(256, 256))

        // Once the whole cache is cleared, tiles are cached again.
        ServiceRegistry.getOptional<TileDiskCache>()!!.invalidateCompletely()
        MapTiles.rebuild()
        assertEquals(red, MapTiles.tile(13, x, y).getPixel(256, 256))
        // The cache fills again once the same tile has been loaded after clearing.
        Ui.waitUntil { cached.exists() }
    }
}

/** Sample tile packages and the tiles the map screen's regional-maps layer makes of them. */
object MapTiles {
    /** An 8 px tile of the map [id] with four coloured quarters (top left, top right, bottom left, bottom right). */
    fun write(id: String, z: Int, x: Int, y: Int, tl: Int, tr: Int = tl, bl: Int = tl, br: Int = tr) {
        // Always 8×8, so each quarter is 4×4 pixels.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        for (i in 0 until 8) for (j in 0 until 8) {
            // setPixel takes column i then row j, so j < 4 is the top half.
            bitmap.setPixel(i, j, if (j < 4) (if (i < 4) tl else tr) else (if (i < 4) bl else br))
        }
        val file = File(InstalledMaps.shared().mapsDir(), "$id/Tiles/$z/$x/$y.png")
        file.parentFile!!.mkdirs()
        // The PNG is lossless, so the colours read back unchanged.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Adds the map as the installer does once its package is in place. */
    fun install(id: String) {
        InstalledMaps.shared().addInstalledMap(id, 1.0f)
        // Lets the installed-maps change reach the map screen before tiles are requested.
        Ui.settle()
    }

    /** Rebuilds the layer as after a change of the installed maps. */
    fun rebuild() {
        GlobalMapChangedObservable.shared.postNotification()
    }

    /** The map screen's regional-maps layer. */
    fun overlay(): TilesOverlay = HomeActivity.shared.mapViewController.mapView.overlays.filterIsInstance<TilesOverlay>()[1]

    /**
     * Reads the overlay's provider from its private mTileProvider field by reflection; if that
     * field is missing, getDeclaredField throws and every lookup here fails.
     */
    fun provider(overlay: TilesOverlay = overlay()) = TilesOverlay::class.java.getDeclaredField("mTileProvider")
        .apply { isAccessible = true }.get(overlay) as MapTileProviderBase

    /** The tile of a layer of the map screen (the regional maps unless told), loaded as the map loads it. */
    fun tile(z: Int, x: Int, y: Int, overlay: TilesOverlay = overlay()): Bitmap {
        val provider = provider(overlay)
        // osmdroid packs zoom, x and y into one long key, the form getMapTile takes.
        val index = MapTileIndex.getTileIndex(z, x, y)
        var tile: Drawable? = null
        // getMapTile may return null while the tile is still loading, so this polls and keeps the
        // first drawable it gets.
        Ui.waitUntil { provider.getMapTile(index)?.also { tile = it } != null }
        // The cast assumes the provider hands back a BitmapDrawable.
        return (tile as BitmapDrawable).bitmap
    }
}
