/*
 * Wraps a child in a frame with fixed padding given in dp and converted to pixels once, at
 * construction. The getters are overridden to return these stored values. setPadding in init
 * passes the same values to the fields that FrameLayout lays out by.
 */
package de.ralrolix.androidutilkotlin.view

import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.layout.Insets
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.px

class ViewWithPadding(child: View, paddingLeftDp: Float, paddingTopDp: Float, paddingRightDp: Float, paddingBottomDp: Float): FrameLayout(child.context) {
    /**
     * These are declared before init, so they already hold pixel values when init calls
     * setPadding.
     */
    private val paddingLeft: Int = context.px(paddingLeftDp)
    private val paddingTop: Int = context.px(paddingTopDp)
    private val paddingRight: Int = context.px(paddingRightDp)
    private val paddingBottom: Int = context.px(paddingBottomDp)

    /**
     * Lets an Insets value supply all four sides, in left, top, right, bottom order.
     */
    constructor(child: View, insets: Insets): this(child, insets.leftDp, insets.topDp, insets.rightDp, insets.bottomDp)

    init {
        addView(child, LayoutParamConstants.fillFill)
        // FrameLayout measures and places the child by the padding fields, not by the getters.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    override fun getPaddingLeft(): Int {
        return paddingLeft
    }

    override fun getPaddingTop(): Int {
        return paddingTop
    }

    override fun getPaddingRight(): Int {
        return paddingRight
    }

    override fun getPaddingBottom(): Int {
        return paddingBottom
    }
}
