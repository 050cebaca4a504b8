package de.ralrolix.androidutilkotlin

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.annotation.ColorInt

/**
 * Set a [tintColor] on this drawable
 */
fun Drawable.setTintColor(@ColorInt tintColor: Int) {
    // SRC_ATOP keeps the drawable's alpha and replaces its color, so transparent areas stay
    // transparent. This changes the drawable in place.
    colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Create a new drawable with [tintColor] by copying this one
 */
fun Drawable.withTintColor(@ColorInt tintColor: Int): Drawable {
    val constantState = this.constantState
    // Without a constant state no copy can be made, so the untinted original is returned and only
    // an error is logged.
    if (constantState == null) {
        Log.e("androidutil.Drawable", "drawable with tint color cannot be created (constantState is null)")
        return this
    }
    // mutate() gives the copy its own state, so the filter does not spread to other drawables from
    // the same constant state.
    val drawable = constantState.newDrawable().mutate()
    drawable.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
    return drawable
}

/**
 * Create a new drawable with [tintColor] (also works for PNGs, but may be slow for larger images), require [resources] for
 * a BitmapDrawable
 */
fun Drawable.withTintColor(@ColorInt tintColor: Int, resources: Resources): Drawable {
    if (this is BitmapDrawable) {
        // Inside its own initializer the new val is not yet in scope, so bitmap here is the source
        // bitmap.
        val bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(this.bitmap, 0f, 0f, null)
        for (x in 0..<this.bitmap.width) {
            for (y in 0..<this.bitmap.height) {
                // Keeps each source pixel's alpha and takes only tintColor's RGB, ignoring
                // tintColor's alpha. Per-pixel access is slow for large images.
                bitmap.setPixel(x, y, Color.argb(Color.alpha(this.bitmap.getPixel(x, y)), Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)))
            }
        }
        return BitmapDrawable(resources, bitmap)
    } else {
        // Non-bitmap drawables fall back to the color filter copy.
        return this.withTintColor(tintColor)
    }
}
