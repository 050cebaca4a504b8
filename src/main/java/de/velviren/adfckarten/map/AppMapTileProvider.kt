/*
 * Supplies osmdroid with map tiles drawn locally from tile packages, with no network access.
 * osmdroid runs loadTile on its worker threads, whose count and queue size come from its
 * Configuration. The loader first asks TileDiskCache for tiles up to maxTileZoomLevel, draws the
 * tile on a miss, and stores the result there.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import de.ralrolix.kotlinutil.ServiceRegistry
import de.velviren.adfckarten.Config
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.MapTileIndex

/**
 * Composes each tile from the tile packages in list order, so later packages are drawn over
 * earlier ones: a package's transparent tile is skipped, a missing one is cut from its nearest
 * ancestor. Composed tiles up to maxTileZoomLevel, the deepest zoom TileDiskCache invalidates, go
 * through the cache.
 */
class AppMapTileProvider(val context: Context, val tilePackages: List<TilePackage>) : MapTileModuleProviderBase(
    Configuration.getInstance().tileFileSystemThreads.toInt(),
    Configuration.getInstance().tileFileSystemMaxQueueSize.toInt()
) {
    override fun getName() = "AppMapTileProvider"

    override fun getThreadGroupName() = "appmaptiles"

    override fun getTileLoader(): MapTileModuleProviderBase.TileLoader = TileLoader()

    /**
     * Tiles come only from local packages, so no data connection is needed.
     */
    override fun getUsesDataConnection() = false

    override fun getMinimumZoomLevel() = Config.shared.minZoomLevel

    override fun getMaximumZoomLevel() = Config.shared.maxDisplayZoomLevel

    /**
     * Any tile source is ignored, and tiles always come from tilePackages.
     */
    override fun setTileSource(tileSource: ITileSource?) {
    }

    private inner class TileLoader : MapTileModuleProviderBase.TileLoader() {
        override fun loadTile(pMapTileIndex: Long): Drawable {
            val z = MapTileIndex.getZoom(pMapTileIndex)
            val x = MapTileIndex.getX(pMapTileIndex)
            val y = MapTileIndex.getY(pMapTileIndex)
            // Deeper zooms, or no registered TileDiskCache, skip the cache, and every such tile is
            // drawn anew.
            val tileDiskCache = if (z <= Config.shared.maxTileZoomLevel) ServiceRegistry.getOptional<TileDiskCache>() else null
            // A cache hit returns at once without touching the packages.
            tileDiskCache?.get(z, x, y)?.let { return it }

            val tileSize = Config.shared.tileSize
            // A new ARGB_8888 bitmap starts fully transparent, so areas no package draws on stay
            // transparent.
            val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (tilePackage in tilePackages) {
                // Example: with packages A then B, a tile that is transparent in B shows only A's
                // drawing, while otherwise B is drawn over A.
                if (tilePackage.isTransparent(z, x, y)) continue
                val drawable = tilePackage.tileDrawable(z, x, y) ?: continue
                // Bounds cover the whole tile, so each drawable is scaled to tileSize.
                drawable.setBounds(0, 0, tileSize, tileSize)
                drawable.draw(canvas)
            }
            val drawable = BitmapDrawable(context.resources, bitmap)
            // Stored only when the cache was used for lookup, which means zoom up to
            // maxTileZoomLevel.
            tileDiskCache?.put(z, x, y, drawable)
            return drawable
        }
    }
}
