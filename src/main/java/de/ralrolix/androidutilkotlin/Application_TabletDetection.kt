/*
 * Counts the device as a tablet only when both the display width and height, converted through dp,
 * are at least the configured tabletMinimumSizeDp.
 */
package de.ralrolix.androidutilkotlin

import android.app.Application
import de.ralrolix.androidutilkotlin.layout.dp

fun Application.isTablet(): Boolean {
    val dm = resources
        .displayMetrics
    return dp(dm.widthPixels) >= AppStyle.config.tabletMinimumSizeDp &&
            dp(dm.heightPixels) >= AppStyle.config.tabletMinimumSizeDp
}
