package de.ralrolix.androidutilkotlin.layout

import android.view.View
import android.view.ViewGroup

/**
 * Helpers for describing layout sizes and measure specs
 */
object Layout {
    /** Helper to format constants like match_parent */
    fun layoutParamsSizeDescription(size: Int): String {
        // MATCH_PARENT and WRAP_CONTENT are matched first. Any other value is rendered as a
        // MeasureSpec.
        return when (size) {
            ViewGroup.LayoutParams.MATCH_PARENT -> "MATCH_PARENT"
            ViewGroup.LayoutParams.WRAP_CONTENT -> "WRAP_CONTENT"
            else -> View.MeasureSpec.toString(size)
        }
    }

    /** Helper to raw printout a MeasureSpec */
    fun measureSpecDescr(spec: Int): String {
        val size = View.MeasureSpec.getSize(spec)
        val mode = View.MeasureSpec.getMode(spec)
        // getMode keeps only the top two bits. "?" covers the one bit pattern with no named mode.
        val modeDescr = when (mode) {
            View.MeasureSpec.AT_MOST -> "AT MOST"
            View.MeasureSpec.EXACTLY -> "EXACTLY"
            View.MeasureSpec.UNSPECIFIED -> "UNSPECIFIED"
            else -> "?"
        }
        return "$size ($modeDescr)"
    }
}
