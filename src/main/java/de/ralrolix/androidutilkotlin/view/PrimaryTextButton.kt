/*
 * Builds a styled text button as a frame that holds an inner Button and handles clicks itself. The
 * inner Button draws the text, the state-dependent colors and the border. The frame receives the
 * taps and runs action, and the inner Button copies the frame's pressed and enabled state so its
 * styling follows the frame's touches.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.RectF
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ensureLargeEnoughTouchArea
import de.ralrolix.androidutilkotlin.layout.BorderSpec
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.smallSpaceDp

class PrimaryTextButton(context: Context, text: String, var action: () -> Unit) : FrameLayout(context) {
    constructor(context: Context, textId: Int, action: () -> Unit)
        : this(context, context.getString(textId), action)


    /**
     * Reads and writes go straight to the inner Button, so no separate copy of the text is stored.
     */
    var text: CharSequence
    get() = button.text
    set(value) {
        button.text = value
    }

    val button = Button(context, null, 0).also {
        it.text = text
        it.gravity = Gravity.CENTER
        it.textSize = AppStyle.config.mediumTextSize

        // A ColorStateList uses the first entry whose states match, so the pressed entry must come
        // before the enabled one; otherwise a pressed button would show the enabled color.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled))
        val colors = intArrayOf(
                AppStyle.config.pressedColor,
                AppStyle.config.contentBackgroundColor,
                AppStyle.config.contentBackgroundColor)
        it.setTextColor(ColorStateList(states, colors))
        it.minHeight = 0
        it.minWidth = 0
        it.setBorder(BorderSpec {
            enabledColor = AppStyle.config.contentTintColor
            disabledColor = AppStyle.config.contentDisabledTintColor
            pressedColor = Color.GRAY

            enabledBackgroundColor = AppStyle.config.contentTintColor
            disabledBackgroundColor = AppStyle.config.contentDisabledTintColor
            pressedBackgroundColor = AppStyle.config.contentTintColor

            innerPaddingDp = RectF(smallSpaceDp, smallSpaceDp, smallSpaceDp, smallSpaceDp)
        })

        // The inner Button takes no clicks of its own, so taps land on the frame and reach action
        // through onClick, while the duplicated parent state still drives the pressed styling.
        it.isClickable = false
        it.isDuplicateParentStateEnabled = true
    }


    init {
        setOnClickListener { onClick() }
        addView(button, LayoutParamConstants.wrapWrap)
        ensureLargeEnoughTouchArea()
    }

    private fun onClick() {
        action()
    }
}
