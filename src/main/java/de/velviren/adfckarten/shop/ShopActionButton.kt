/*
 * Builds a button with white text on a background taken from a drawable resource, darkened while
 * pressed, that runs the given action on each click.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.widget.Button

import androidx.core.view.ViewCompat

class ShopActionButton(
    context: Context,
    backgroundDrawableId: Int,
    text: String,
    action: () -> Unit,
) : Button(context) {
    init {
        val normalBackgroundDrawable = context.resources.getDrawable(backgroundDrawableId)
        // The tint goes on a mutated copy so the normal drawable is not darkened as well. If there
        // is no constant state to copy, the plain drawable is reused and pressing shows no change.
        val pressedBackgroundDrawable = normalBackgroundDrawable.constantState?.newDrawable()?.mutate()?.apply {
            colorFilter = PorterDuffColorFilter(Color.argb(64, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
        } ?: normalBackgroundDrawable
        val backgroundDrawable = StateListDrawable()
        // Pressed must be added first because StateListDrawable uses the first matching state set.
        // An enabled, pressed button would otherwise match the enabled entry.
        backgroundDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedBackgroundDrawable)
        backgroundDrawable.addState(intArrayOf(android.R.attr.state_enabled), normalBackgroundDrawable)
        ViewCompat.setBackground(this, backgroundDrawable)
        // Both the TextView and View minimums are lowered so the button's default minimum size
        // does not override its content size.
        minHeight = 1
        minimumHeight = 1
        minWidth = 1
        minimumWidth = 1
        this.text = text
        setTextColor(Color.WHITE)
        setOnClickListener { action() }
    }
}
