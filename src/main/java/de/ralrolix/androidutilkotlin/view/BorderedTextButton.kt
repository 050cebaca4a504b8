/*
 * A text button inside a FrameLayout. The inner Button draws the border and the state-dependent
 * text color. The frame takes the clicks and calls action. The button copies its state from the
 * frame, so pressing or disabling the frame recolors both the text and the border.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.RectF
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.StringRes
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.ensureLargeEnoughTouchArea
import de.ralrolix.androidutilkotlin.layout.BorderSpec
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.setBorder
import de.ralrolix.androidutilkotlin.smallSpaceDp

/**
 * action is a var, and onClick reads it on every tap, so assigning a new lambda changes the
 * handler without registering a new listener.
 */
class BorderedTextButton(
    context: Context,
    text: String,
    val color: Int = AppStyle.config.contentTintColor,
    var action: () -> Unit
) : FrameLayout(context) {

    /**
     * Resolves the string resource with context.getString and then delegates to the primary
     * constructor.
     */
    constructor(
        context: Context,
        @StringRes textId: Int,
        color: Int = AppStyle.config.contentTintColor,
        action: () -> Unit
    ) : this(context, context.getString(textId), color, action)

    val button = Button(context, null, 0)

    init {
        setText(text)
        button.gravity = Gravity.CENTER
        button.setTextSize(AppStyle.config.mediumTextSize)
        // Color state lists match the first entry that fits, so pressed takes priority over
        // enabled, and the last entry covers the disabled state.
        button.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_enabled)
                ),
                intArrayOf(
                    AppStyle.config.pressedColor,
                    color,
                    AppStyle.config.contentDisabledTintColor
                )
            )
        )
        // Removes the platform's default minimum size, so the button is sized by its text and
        // border padding.
        button.minWidth = 0
        button.minHeight = 0
        button.setBorder(BorderSpec {
            this.enabledColor = color
            this.disabledColor = AppStyle.config.contentDisabledTintColor
            this.pressedColor = AppStyle.config.pressedColor
            this.innerPaddingDp = RectF(smallSpaceDp, smallSpaceDp, smallSpaceDp, smallSpaceDp)
        })
        // The button cannot be clicked itself and copies the parent's drawable state, so taps go
        // to the frame and the frame's pressed and enabled states drive the color lists.
        button.isClickable = false
        button.isDuplicateParentStateEnabled = true
        setOnClickListener {
            onClick()
        }

        addView(button, LayoutParamConstants.wrapWrap)
        // Applied to the frame, because the frame is the view that handles clicks, not the inner
        // button.
        this.ensureLargeEnoughTouchArea()
    }

    fun setText(v: CharSequence) {
        button.text = v
    }

    fun getText(): CharSequence {
        return button.text
    }

    private fun onClick() {
        action()
    }
}
