package de.velviren.adfckarten.map

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Shows the soft keyboard when the marker name field gains focus.
 *
 * @param nameEditText marker name edit text UI field
 * @param context activity
 */
class OsmdroidMapViewControllerMarkerNameFocusListener(
    private val nameEditText: EditText,
    private val context: Activity,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Focused. Show keyboard
            // Posted to the field's queue so the request runs after the focus change has been
            // handled.
            this.nameEditText.post {
                val keyboard =
                    this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                // If the service is missing or of another type, no keyboard is shown.
                if (keyboard != null) {
                    keyboard.showSoftInput(this.nameEditText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }
}
