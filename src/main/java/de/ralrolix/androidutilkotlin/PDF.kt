/*
 * Renders the first page of a PDF asset into a bitmap. The asset is first copied to a uniquely
 * named file in the cache directory, because PdfRenderer reads from a ParcelFileDescriptor rather
 * than from a stream. A size given in dp is converted with px, and a missing size is derived from
 * the page's aspect ratio. When neither size is given, the page size is scaled by the display
 * density.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import de.ralrolix.androidutilkotlin.layout.px
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.roundToInt

object PDF {
    fun bitmapFromPDF(
        context: Context,
        assetFilename: String,
        widthDp: Float? = null,
        heightDp: Float? = null
    ): Bitmap {
        // A random UUID name keeps concurrent calls from writing to the same copy.
        val file = File(context.cacheDir, UUID.randomUUID().toString())
        context.assets.open(assetFilename).use { inp ->
            file.outputStream().use { out ->
                inp.copyTo(out, 1024 * 32)
            }
        }

        try {
            // The page, the renderer and its descriptor are closed, and the cache copy is deleted,
            // also when rendering fails.
            PdfRenderer(
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
            ).use { pdfRenderer ->

                pdfRenderer.openPage(0).use { page ->
                    val density = context.resources.displayMetrics.density

                    // Example: a 612x792 page on density 2 with no sizes gives 1224x1584. With
                    // only widthDp, height becomes px(widthDp) * 792 / 612.
                    val width = if (widthDp == null) {
                        if (heightDp == null) {
                            (page.width * density).roundToInt()
                        } else {
                            val height = context.px(heightDp)
                            (height.toFloat() * page.width.toFloat() / page.height.toFloat()).roundToInt()
                        }
                    } else {
                        context.px(widthDp)
                    }
                    val height = if (heightDp == null) {
                        if (widthDp == null) {
                            (page.height * density).roundToInt()
                        } else {
                            (width.toFloat() * page.height.toFloat() / page.width.toFloat()).roundToInt()
                        }
                    } else {
                        context.px(heightDp)
                    }
                    // ARGB_8888 uses 4 bytes per pixel, so 1224x1584 takes about 7.8 MB.
                    val bitmap = Bitmap.createBitmap(
                        width, height,
                        Bitmap.Config.ARGB_8888
                    )
                    // With a null clip and a null transform, the page is scaled to fill the whole
                    // bitmap, so a width and height given independently can stretch it.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    return bitmap
                }
            }
        } finally {
            file.delete()
        }
    }
}
