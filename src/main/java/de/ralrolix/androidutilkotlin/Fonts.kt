package de.ralrolix.androidutilkotlin

import android.content.Context
import android.graphics.Typeface

import java.util.HashMap

/**
 * Cached versions of getTypeface(), to avoid loading fonts from assets too often.
 */
object Fonts {

    private val typefaceCache: MutableMap<String, Typeface?> = HashMap()

    fun getTypeFace(context: Context, path: String): Typeface? {
        var typeface = typefaceCache[path]
        // Keyed by path only, so later calls reuse a font loaded with the first caller's assets.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.assets, path)
            typefaceCache[path] = typeface
        }
        return typeface
    }

}
