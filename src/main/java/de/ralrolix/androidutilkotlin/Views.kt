/*
 * View extensions for the soft keyboard, an EditText clear button and pressed-state feedback on
 * clickable views. The keyboard helpers do nothing if the InputMethodManager service cannot be
 * obtained. The clear button and the click feedback replace the view's compound drawables, touch
 * listener, click listener and background.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

/**
 * Show soft keyboard for [this] view.
 */
fun View.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
        this,
        InputMethodManager.SHOW_IMPLICIT
    )
}

/**
 * Hides keyboard for the window of [this] view.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
        windowToken,
        0
    )
}

fun EditText.setupClearButtonWithAction() {

    // Setup compound drawable and change listener
    fun update() {
        // The cancel icon is shown only while there is text. A resource id of 0 removes the right
        // drawable.
        val drawableRight = if (text.isEmpty()) 0 else R.drawable.cancel
        setCompoundDrawablesWithIntrinsicBounds(0, 0,drawableRight , 0)
    }

    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            update()
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }
    })

    // Setup action
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            // A tap counts as hitting the icon when it lifts inside the right compound padding,
            // where the drawable is drawn. Consuming that event keeps the EditText from handling
            // the tap. Every other touch returns false, so normal editing still works.
            if (event.x >= this.width - this.compoundPaddingRight) {
                setText("")
                return@setOnTouchListener true
            }
        }
        return@setOnTouchListener false
    }

    // Sets the icon for the current text, because the watcher only runs after later changes.
    update()
}

fun View.makeClickableWithAction(action: () -> Unit) {
    setOnClickListener {
        action()
    }
    // The first state set that matches wins, so pressed must come before enabled. Pressed is drawn
    // as a 75% blend from the tint colour toward the background colour, and all other states are
    // transparent.
    val colorList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        ),
        intArrayOf(
            ColorUtils.blendARGB(AppStyle.config.contentTintColor, AppStyle.config.contentBackgroundColor, 0.75f),
            Color.TRANSPARENT,
            Color.TRANSPARENT
        )
    )
    // The plain rectangle gives the tint list something to colour.
    ViewCompat.setBackground(this, ShapeDrawable(RectShape()))
    ViewCompat.setBackgroundTintList(this, colorList)
}
