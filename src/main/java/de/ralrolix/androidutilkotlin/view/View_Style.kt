/*
 * Walks up the parent chain to the nearest ViewStyle, or returns null if there is none.
 */
package de.ralrolix.androidutilkotlin.view

import android.view.View

fun View.style(): ViewStyle? {
    if (this is ViewStyle) return this
    val parent = this.parent
    if (parent is View) return parent.style()
    return null
}
