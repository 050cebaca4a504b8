/*
 * Sets the window status bar to the given color and chooses dark or light status bar icons from
 * that color's brightness, on Lollipop and newer.
 */
package de.ralrolix.androidutilkotlin

import android.app.Activity
import android.os.Build
import androidx.core.view.WindowCompat

fun Activity.setupStatusBarColor(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.statusBarColor = color
        // isAppearanceLightStatusBars set to true asks for dark icons, so a bright bar such as
        // white gets dark icons and a dark bar keeps light ones.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            Colors.isBrightColor(window.statusBarColor)
    }
}
