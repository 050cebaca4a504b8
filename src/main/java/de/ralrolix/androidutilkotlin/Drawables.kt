/*
 * Produces transparent drawables whose intrinsic width and height equal the given dp sizes
 * converted to pixels through px.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import de.ralrolix.androidutilkotlin.layout.px

/**
 * Create drawables in specified dp size
 */
object Drawables {

    fun emptyDrawable(context: Context, widthDp: Float, heightDp: Float): Drawable {
        val width = context.px(widthDp)
        val height = context.px(heightDp)
        // Pixel sizes are computed once before this object is built and captured, so layouts that
        // measure the drawable always get these fixed values.
        return object: ColorDrawable(Color.TRANSPARENT) {
            override fun getIntrinsicHeight(): Int {
                return height
            }

            override fun getIntrinsicWidth(): Int {
                return width
            }
        }
    }

}
