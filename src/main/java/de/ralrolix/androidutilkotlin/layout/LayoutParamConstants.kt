/*
 * Keeps one shared instance of each common width/height layout-param combination, plus
 * LinearLayout params that split leftover space by weight, and offers an extension that builds a
 * ViewLayoutParams from a view. Each val is created once inside the object, so a change to its
 * fields is seen by every caller using it.
 */
package de.ralrolix.androidutilkotlin.layout

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Contains frequently used layout params
 */
internal object LayoutParamConstants {
    val wrapWrap = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    val fillWrap = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    val wrapFill = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    val fillFill = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    /**
     * A width of 0 with weight 1 gives the view a share of the leftover width in a horizontal
     * LinearLayout.
     */
    val ExpandWrap = LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        1f
    )
    val ExpandFill = LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.MATCH_PARENT,
        1f
    )
    /**
     * A height of 0 with weight 1 gives the view a share of the leftover height in a vertical
     * LinearLayout.
     */
    val WrapExpand = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        0, 1f
    )
    val FillExpand = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1f
    )

}

/**
 * Returns a [ViewLayoutParams]-object to be used for the view
 */
fun View.layoutParams(): ViewLayoutParams = ViewLayoutParams(this)
