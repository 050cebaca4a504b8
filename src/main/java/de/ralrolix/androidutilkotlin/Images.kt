package de.ralrolix.androidutilkotlin

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build

import java.io.IOException

object Images {

    /**
     * On Android < 21, may load still PNG/JPG. For vector drawables, load them as PDF. API 21+.
     */
    @Throws(IOException::class)
    fun get(context: Context, resId: Int, assetFileName: String): Drawable {
        // API 21+ renders the PDF asset to a bitmap, while older versions use resId. Both must
        // therefore exist.
        return if (Build.VERSION.SDK_INT >= 21) {
            // Load PDF for API 21+
            val bitmap = PDF.bitmapFromPDF(context, assetFileName)
            BitmapDrawable(context.resources, bitmap)
        } else {
            context.resources.getDrawable(resId)
        }
    }
}
