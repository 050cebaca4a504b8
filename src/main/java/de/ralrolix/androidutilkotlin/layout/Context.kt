package de.ralrolix.androidutilkotlin.layout

import android.content.Context

/**
 * Convert a DP to PX
 */
fun Context.px(dp: Float): Int {
    // Rounds to the nearest pixel, e.g. 1.5 dp at density 2.0 gives 3 px.
    return Math.round(dp * resources.displayMetrics.density)
}

/**
 * Convert a PX to DP
 */
fun Context.dp(px: Int): Float {
    return px / resources.displayMetrics.density
}
