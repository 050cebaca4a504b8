/*
 * Reads map tiles from a package laid out as z/x/y.png and returns them as drawables scaled to
 * tileSize. When a tile file is missing, tileDrawable walks up through parent tiles and crops the
 * quarter, sixteenth and so on that covers the requested area. The set of transparent tiles is
 * loaded once from info.json at construction.
 */
package de.velviren.adfckarten.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.Config
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONObject

class TilePackage(val context: Context, val directory: File, val tileSize: Int) {
    /**
     * Entries are strings of the form z,x,y, matched by isTransparent; without info.json the set
     * is empty, while an info.json lacking the transparent-tiles array makes construction throw.
     */
    val transparentTiles: Set<String> = run {
        val result = mutableSetOf<String>()
        val infoFile = File(directory, "info.json")
        if (infoFile.exists()) {
            val infoJSONObject = JSONObject(infoFile.readText())
            val transparentTiles = infoJSONObject.getJSONArray("transparent-tiles")
            for (i in 0..<transparentTiles.length()) {
                val item = transparentTiles.getString(i)
                result.add(item)
            }
        }
        result
    }

    fun isTransparent(z: Int, x: Int, y: Int): Boolean {
        return transparentTiles.contains("$z,$x,$y")
    }

    fun tileDrawable(z: Int, x: Int, y: Int): Drawable? {
        val file = tileImageFile(z, x, y)
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            var bitmap = BitmapFactory.decodeStream(inputStream)
            // Images of another size are rescaled, so callers get square bitmaps of tileSize
            // pixels.
            if (bitmap.width != tileSize || bitmap.height != tileSize) {
                bitmap = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true)
            }
            return BitmapDrawable(context.resources, bitmap)
        } catch (_: FileNotFoundException) {
            // Only a missing file falls back to the ancestor crops; other failures are logged and
            // give null.
            return replacementTile(z, x, y)
        } catch (e: Exception) {
            Log.e(this.javaClass.name, "Error opening tile image file $file", e)
        } finally {
            inputStream?.close()
        }
        return null
    }

    private fun tileImageFile(z: Int, x: Int, y: Int): File {
        return directory
            .appendingPathComponent(z.toString())
            .appendingPathComponent(x.toString())
            .appendingPathComponent("$y.png")
    }

    @Throws(IOException::class)
    private fun replacementTile(z: Int, x: Int, y: Int): Drawable? {
        return replacementTile(z, x, y, 0, 0, Config.shared.tileSize)
    }

    @Throws(IOException::class)
    private fun replacementTile(z: Int, x: Int, y: Int, dx: Int, dy: Int, dss: Int): Drawable? {
        // Recursion stops at the minimum zoom or once the crop would shrink below two pixels; with
        // tileSize 256, dss runs 256, 128 and so on down to 2, so at most 8 ancestors are tried.
        if ((z <= Config.shared.minZoomLevel) || (dss < 2)) return null

        val tileSizeHalf = Config.shared.tileSize / 2

        val nz = z - 1
        val nx = x shr 1
        val ny = y shr 1
        val ndss = dss shr 1
        // Crop origin in the parent: half the child's offset plus half a tile if the child is the
        // right (odd x) or lower (odd y) one. E.g. with tileSize 256, tile 15/5/4 maps to 14/2/2
        // at (128, 0) with size 128; if that is missing, 13/1/1 at (64, 0) with size 64.
        val ndx = (dx shr 1) + (x and 1) * tileSizeHalf
        val ndy = (dy shr 1) + (y and 1) * tileSizeHalf

        val tileDrawable = tilePartDrawable(nz, nx, ny, ndx, ndy, ndss)
        if (tileDrawable != null) {
            return tileDrawable
        }
        return replacementTile(nz, nx, ny, ndx, ndy, ndss)
    }

    @Throws(IOException::class)
    fun tilePartDrawable(z: Int, x: Int, y: Int, dx: Int, dy: Int, s: Int): Drawable? {
        val file = tileImageFile(z, x, y)
        if (!file.exists()) {
            return null
        }
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            // A file that does not decode gives no part, so the next ancestor is tried.
            var bitmap = BitmapFactory.decodeStream(inputStream) ?: return null
            if (bitmap.width != tileSize || bitmap.height != tileSize) {
                bitmap = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize, true)
            }
            val scaledBitmap = Bitmap.createBitmap(bitmap, dx, dy, s, s)
            return BitmapDrawable(context.resources, scaledBitmap)
        } catch (_: IOException) {
        } finally {
            inputStream?.close()
        }
        return null
    }
}
