/*
 * Keeps rendered map tiles as PNG files under directory/z/x/y.png and serves them back as
 * drawables. put records a tile in an in-memory pending map at once, renders it to a bitmap on the
 * caller's thread and hands the PNG write to a single background thread, so get can return a tile
 * before its file exists. Each write goes to a temp file in the tmp subdirectory and is renamed
 * into place under the lock, but only if the tile is still pending and no invalidation is running.
 * The invalidating methods clear the pending map and raise a counter that makes puts and queued
 * writes give up, and dispose raises it for good.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.Config
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class TileDiskCache(val context: Context, val directory: File, val tileSize: Int) {
    /**
     * Holds half-written PNGs; init empties it, so files a previous instance left unfinished are
     * dropped.
     */
    private val tmpDirectory = directory.appendingPathComponent("tmp")
    /**
     * One thread, so queued writes run one after another in submit order.
     */
    private val writeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Tiles accepted by put whose files are not yet in place, guarded by the instance lock;
     * mutableMapOf keeps insertion order, which put relies on to evict the oldest.
     */
    private val writingMap = mutableMapOf<Tile, Drawable>()
    private val maxWritingMapSize: Int = 100

    /**
     * Count of invalidations in progress; while above zero, put ignores tiles and queued writes
     * discard their output. dispose increments it with no matching decrement, so a disposed cache
     * stays in that state.
     */
    private var invalidatingProcesses = 0

    init {
        directory.mkdirs()
        if (tmpDirectory.exists()) {
            tmpDirectory.deleteRecursively()
        }
        tmpDirectory.mkdirs()
    }

    /**
     * Because of the raised counter, put returns before submitting, so the shut-down executor is
     * never handed new tasks, and already queued writes skip their work.
     */
    fun dispose() = synchronized(this) {
        writingMap.clear()
        invalidatingProcesses++
        writeExecutor.shutdown()
    }

    fun get(z: Int, x: Int, y: Int): Drawable? {
        val file = tileImageFile(z, x, y)
        // Both checks share one lock with the write task's rename, so a tile is either still in
        // writingMap or its file is already complete.
        synchronized(this) {
            val writingDrawable = writingMap[Tile(z, x, y)]
            if (writingDrawable != null) {
                debug("Return future cached tile")
                return writingDrawable
            }
            if (!file.exists()) {
                debug("Cache miss")
                return null
            }
        }

        // The actual loading operation needs not be in a synchronized context.
        // If the cache file does not exist when switching back to synchronized, write operations which were started
        // after the first check will read their own data from the writingMap.
        var inputStream: FileInputStream? = null
        // A file deleted between the check and here, for example by an invalidation, lands in the
        // FileNotFoundException branch and gives null.
        try {
            inputStream = FileInputStream(file)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            Log.i(this.javaClass.name, "Read cached tile from $file")
            return BitmapDrawable(context.resources, bitmap)
        } catch (_: FileNotFoundException) {
            // Ignore
        } catch (e: Exception) {
            Log.e(this.javaClass.name, "Error opening cached tile image file $file", e)
        } finally {
            inputStream?.close()
        }
        return null
    }

    fun put(z: Int, x: Int, y: Int, drawable: Drawable) {
        // We write the file asynchronously.
        // The writing map must be adjusted synchronously so that get operations can access currently unwritten tiles.

        val tile = Tile(z, x, y)
        synchronized(this) {
            // Duplicates are dropped: a tile already pending keeps its first drawable and its one
            // queued write.
            if ((invalidatingProcesses > 0) || writingMap.containsKey(tile)) return
            writingMap[tile] = drawable
            if (writingMap.size > maxWritingMapSize) {
                // Remove the oldest entries until the limit is met
                while (writingMap.size > maxWritingMapSize) {
                    // The first key is the oldest insertion; an evicted tile's queued write finds
                    // it missing and writes nothing, so afterwards it is neither in memory nor on
                    // disk.
                    writingMap.remove(writingMap.keys.first())
                }
            }
            debug("writingMap size: ${writingMap.size}")
        }

        // The drawable is rendered now, on the caller's thread, at tileSize by tileSize, so later
        // changes to it do not reach the stored file.
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        writeExecutor.submit {
            synchronized(this) {
                // Skips the PNG encoding if the tile was evicted or cleared while queued.
                if ((invalidatingProcesses > 0) || !writingMap.containsKey(tile)) return@submit
            }
            // Writing to a temp file first keeps get from ever opening a half-written tile at its
            // final path.
            val tmpFile = kotlin.io.createTempFile("tmp", ".png", tmpDirectory)
            try {
                FileOutputStream(tmpFile).use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            } catch (e: IOException) {
                Log.e(this.javaClass.name, "Error while writing cache tile to $tmpFile", e)
            }
            val file = tileImageFile(z, x, y)
            file.parentFile?.mkdirs()
            // Checked again because an invalidation or eviction may have happened during
            // compression; removing the entry only after the rename means get never finds a tile
            // in neither place.
            synchronized(this) {
                if ((invalidatingProcesses > 0) || !writingMap.containsKey(tile)) {
                    // Cache was invalidated while we wrote the temporary file
                    tmpFile.delete()
                } else {
                    if (!tmpFile.renameTo(file)) {
                        Log.e(this.javaClass.name, "Error moving tmp file $tmpFile to $file")
                    }
                    writingMap.remove(tile)
                    debug("writingMap size: ${writingMap.size}")
                }
                debug("Wrote cache file: $file")
            }
        }
    }

    /**
     * Deletes every cached file, including the tmp directory, then recreates both directories.
     * Raising the counter first makes concurrent puts and queued writes give up; two overlapping
     * calls raise it to 2, and puts stay ignored until both finish.
     */
    fun invalidateCompletely() {
        synchronized(this) {
            writingMap.clear()
            invalidatingProcesses += 1
        }
        try {
            directory.deleteRecursively()
            directory.mkdirs()
            tmpDirectory.mkdirs()
        } finally {
            synchronized(this) {
                invalidatingProcesses -= 1
            }
        }
    }

    /**
     * Drops cached tiles covered by a map directory laid out as Tiles/z/x/y.png. Only the highest
     * zoom level found there is read, and each of its tiles invalidates its ancestors and
     * descendants in this cache. The parameter shadows the cache's own directory inside this
     * method only.
     */
    fun invalidateForMapDirectory(directory: File) {
        synchronized(this) {
            writingMap.clear()
            invalidatingProcesses += 1
        }
        try {
            val tilesDir = directory.appendingPathComponent("Tiles")
            if (!tilesDir.exists()) return

            // Only subdirectories with integer names count, e.g. 12, 14 and notes give 14; no such
            // subdirectory, or a listing that fails, gives null.
            val maxZoomDir = tilesDir.listFiles()?.mapNotNull { f ->
                f.name.toIntOrNull()
            }?.sorted()?.lastOrNull()
            if (maxZoomDir == null) {
                Log.e(this.javaClass.name, "invalidateForMapDirectory: no maximum zoom level for map directory $directory")
                return
            }

            val maxZoomTileDir = tilesDir.appendingPathComponent(maxZoomDir.toString())
            val maxZoomTileDirFiles = maxZoomTileDir.listFiles() ?: emptyArray()
            for (f in maxZoomTileDirFiles) {
                val x = f.name.toIntOrNull()
                if (x == null) continue
                for (file in f.listFiles() ?: emptyArray()) {
                    if (!file.name.endsWith(".png")) continue
                    // Strips the extension, e.g. 5301.png gives y 5301; names such as a.png are
                    // skipped.
                    val y = file.name.substring(0, file.name.length - ".png".length).toIntOrNull()
                    if (y == null) continue
                    debug("Invalidate : $maxZoomDir/$x/$y")
                    invalidate(maxZoomDir, x, y)
                }
            }
        } finally {
            synchronized(this) {
                invalidatingProcesses -= 1
            }
        }
    }

    /**
     * Deletes the cached file of this tile, of every ancestor down to zoom 0 and of every
     * descendant up to Config.shared.maxTileZoomLevel.
     */
    private fun invalidate(z: Int, x: Int, y: Int) {
        // Find and delete all ancestors
        var ancestorZ = z
        var ancestorX = x
        var ancestorY = y
        // Halving climbs one level per pass, e.g. 14/8701/5301 deletes 13/4350/2650, then
        // 12/2175/1325, and so on down to 0/0/0; the tile itself is deleted on the first pass.
        while (ancestorZ >= 0) {
            val f = tileImageFile(ancestorZ, ancestorX, ancestorY)
            if (f.exists()) f.delete()
            ancestorZ -= 1
            ancestorX /= 2
            ancestorY /= 2
        }

        // Find and delete all descendants
        var descendantZ = z + 1
        // Level z+k holds a 2^k by 2^k block starting at x*2^k, y*2^k; e.g. x 3 covers x 6..7 at
        // z+1 and 12..15 at z+2.
        var xCount = 2
        var descendantX = x * 2
        var descendantY = y * 2
        while (descendantZ <= Config.shared.maxTileZoomLevel) {
            // A missing zoom or column directory skips its whole level or column without testing
            // each file.
            if (tileZDirectory(descendantZ).exists()) {
                for (i in 0 until xCount) {
                    val dx = descendantX + i
                    if (!tileXDirectory(descendantZ, dx).exists()) continue
                    for (j in 0 until xCount) {
                        val dy = descendantY + j
                        val file = tileImageFile(descendantZ, dx, dy)
                        if (file.exists()) file.delete()
                    }
                }
            }
            descendantZ += 1
            descendantX *= 2
            descendantY *= 2
            xCount *= 2
        }
    }

    private fun tileImageFile(z: Int, x: Int, y: Int): File {
        return tileXDirectory(z, x).appendingPathComponent("${y}.png")
    }

    private fun tileXDirectory(z: Int, x: Int): File {
        return tileZDirectory(z).appendingPathComponent(x.toString())
    }

    private fun tileZDirectory(z: Int): File {
        return directory.appendingPathComponent(z.toString())
    }

    private fun debug(message: String) {
    }

    private data class Tile(val z: Int, val x: Int, val y: Int)
}
