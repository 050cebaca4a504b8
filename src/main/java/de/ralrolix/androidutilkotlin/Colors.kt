/*
 * Color helpers: a luminance test for brightness and an alpha replacement for ARGB ints.
 */
package de.ralrolix.androidutilkotlin

import android.graphics.Color

object Colors {
    // Weighted luminance of the channels; above 0.5 counts as bright
    fun isBrightColor(color: Int): Boolean {
        // Pure green gives 0.7154 and counts as bright; pure red gives only 0.2125 and does not.
        val redChannel = Color.red(color) / 255.0 * 0.2125
        val greenChannel = Color.green(color) / 255.0 * 0.7154
        val blueChannel = Color.blue(color) / 255.0 * 0.0721
        return (redChannel + greenChannel + blueChannel) > 0.5
    }

    /**
     * Keeps the RGB bits and puts alpha into the top byte; for example, alpha 0x80 with 0xFF112233
     * gives 0x80112233.
     */
    fun colorWithAlpha(color: Int, alpha: Int) = (alpha shl 24) or (color and 0xFFFFFF)

}
