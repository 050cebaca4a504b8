/*
 * Fluent builder that rewrites the view's layout params after every setter, so each call takes
 * effect at once and calls chain. Width and height start as WRAP_CONTENT, not the view's current
 * values, so the first call resets the other dimension. The dp setters store packed MeasureSpec
 * values in these fields, which RowView hands to child.measure. Once either expand call sets a
 * weight, apply builds LinearLayout.LayoutParams; otherwise it builds plain
 * ViewGroup.LayoutParams.
 */
package de.ralrolix.androidutilkotlin.layout

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ViewLayoutParams(val view: View) {

    /**
     * Null means no weight yet; once set it stays, and both expand methods share it.
     */
    private var weight: Float? = null
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    fun wrapWidth(): ViewLayoutParams {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        return apply()
    }

    fun fillWidth(): ViewLayoutParams {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        return apply()
    }

    fun expandWidth(flex: Float = 1f): ViewLayoutParams {
        width = 0
        weight = flex
        return apply()
    }

    fun widthDp(widthDp: Float): ViewLayoutParams {
        width = View.MeasureSpec.makeMeasureSpec(view.px(widthDp), View.MeasureSpec.EXACTLY)
        return apply()
    }

    fun maxWidthDp(widthDp: Float): ViewLayoutParams {
        width = View.MeasureSpec.makeMeasureSpec(view.px(widthDp), View.MeasureSpec.AT_MOST)
        return apply()
    }

    fun wrapHeight(): ViewLayoutParams {
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        return apply()
    }

    fun fillHeight(): ViewLayoutParams {
        height = ViewGroup.LayoutParams.MATCH_PARENT
        return apply()
    }

    fun expandHeight(flex: Float = 1f): ViewLayoutParams {
        height = 0
        weight = flex
        return apply()
    }

    fun heightDp(heightDp: Float): ViewLayoutParams {
        height = View.MeasureSpec.makeMeasureSpec(view.px(heightDp), View.MeasureSpec.EXACTLY)
        return apply()
    }

    /**
     * Sets the view's minimum height directly and leaves the params untouched.
     */
    fun minHeightDp(heightDp: Float): ViewLayoutParams {
        view.minimumHeight = view.px(heightDp)
        return this
    }

    fun maxHeightDp(heightDp: Float): ViewLayoutParams {
        height = View.MeasureSpec.makeMeasureSpec(view.px(heightDp), View.MeasureSpec.AT_MOST)
        return apply()
    }

    private fun apply(): ViewLayoutParams {
        weight?.let {
            view.layoutParams = LinearLayout.LayoutParams(
                width,
                height,
                it
            )
        } ?: run {
            view.layoutParams = ViewGroup.LayoutParams(
                width,
                height
            )
        }
        return this
    }
}
