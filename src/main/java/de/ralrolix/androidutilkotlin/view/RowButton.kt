/*
 * Creates a full-width list-row button that is configured through a Config block, which runs once
 * during construction. The block sets the text, an optional icon and the side it sits on, the
 * colors, the text size and a click action. init then reads the result and styles the inner Button
 * with state-dependent icon tints, text colors and a background that shows only when pressed. The
 * enabled state is forwarded to the inner Button so the disabled icon and text colors apply.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ensureLargeEnoughTouchArea
import de.ralrolix.androidutilkotlin.withTintColor
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp

class RowButton(context: Context, init: Config.() -> Unit) : FrameLayout(context) {

    class Config(val context: Context) {
        var text: String = ""
        /**
         * Setting this also replaces text with the resource string, so whichever of text and
         * textResId is assigned last in the block wins.
         */
        var textResId: Int = -1
            set(value) {
                field = value
                text = context.getString(value)
            }
        var iconResId: Int? = null
        var iconOnRight: Boolean = false
        var color: Int = AppStyle.config.contentTextColor
        var iconColor: Int = AppStyle.config.contentTintColor
        var textSize: Float = AppStyle.config.rowButtonTextSize
        /**
         * The action receives the RowButton itself, not the inner Button.
         */
        var action: (RowButton) -> Unit = { }
    }

    val button = Button(context, null, 0)

    init {
        val config = Config(context).also(init)

        config.iconResId?.let {
            val icon = context.resources.getDrawable(it)
            // States are checked in order: pressed first, then disabled, then enabled. A pressed
            // button therefore shows iconColor before the enabled entry is reached.
            val stateIcon = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), icon.withTintColor(config.iconColor))
                addState(intArrayOf(-android.R.attr.state_enabled), icon.withTintColor(AppStyle.config.contentDisabledTintColor))
                addState(intArrayOf(android.R.attr.state_enabled), icon.withTintColor(config.iconColor))
            }

            if (config.iconOnRight) {
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, stateIcon, null)
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(stateIcon, null, null, null)
            }
            button.compoundDrawablePadding = context.px(AppStyle.config.largeSpaceDp)
        }
        button.text = config.text
        button.textSize = config.textSize
        button.setTextColor(config.color)
        button.setPaddingDp(
                AppStyle.config.pageMarginDp,
                AppStyle.config.listRowTopBottomMargin,
                AppStyle.config.pageMarginDp,
                AppStyle.config.listRowTopBottomMargin)
        button.minHeight = 0
        button.minWidth = 0

        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled))

        // Pressed rows get the tint color blended 75 percent toward the background color, while
        // other states stay transparent and let whatever is behind the row show through.
        val colors = intArrayOf(
                ColorUtils.blendARGB(AppStyle.config.contentTintColor, AppStyle.config.contentBackgroundColor, 0.75f),
                Color.TRANSPARENT,
                Color.TRANSPARENT)

        // Text keeps config.color when enabled or pressed and switches to the disabled tint only
        // when disabled.
        button.setTextColor(ColorStateList(states, intArrayOf(config.color, config.color, AppStyle.config.contentDisabledTintColor)))
        val buttonColor = ColorStateList(states, colors)
        ViewCompat.setBackground(button, ShapeDrawable(RectShape()))
        ViewCompat.setBackgroundTintList(button, buttonColor)
        button.setOnClickListener { config.action(this) }
        button.ensureLargeEnoughTouchArea()

        this.addView(button, LayoutParamConstants.fillFill)
    }

    /**
     * The enabled state lives on the inner Button so its state lists react to it; the frame's own
     * enabled flag is not changed.
     */
    override fun isEnabled(): Boolean = button.isEnabled

    override fun setEnabled(enabled: Boolean) {
        button.isEnabled = enabled
    }
}
