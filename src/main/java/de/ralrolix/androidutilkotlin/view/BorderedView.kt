/*
 * Wraps any view in a FrameLayout. It clears the view's minimum size, applies the given border to
 * it, and keeps a typed reference to it as child.
 */
package de.ralrolix.androidutilkotlin.view

import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.layout.BorderSpec
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.setBorder

class BorderedView<T: View>(
    val child: T,
    borderSpec: BorderSpec
) : FrameLayout(child.context) {

    init {
        // Zeroed so the child's own minimums don't enlarge it inside the border.
        child.minimumWidth = 0
        child.minimumHeight = 0
        child.setBorder(borderSpec)
        addView(child, LayoutParamConstants.wrapWrap)
    }
}
