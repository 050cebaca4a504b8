package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Integer midpoint; 10 and 15 give 12.
 */
internal fun getMidX(rect: Rect): Int = (rect.left + rect.right) / 2

internal fun getMidY(rect: Rect): Int = (rect.top + rect.bottom) / 2

internal fun dimBehind(popupWindow: PopupWindow) {
    val container: View = popupWindow.contentView.rootView
    val context = popupWindow.contentView.context
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Skips dimming when the root has no window layout params.
    val lp = container.layoutParams as? WindowManager.LayoutParams ?: return
    lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    // 0 means no dimming and 1 means fully dark.
    lp.dimAmount = 0.3f
    wm.updateViewLayout(container, lp)
}
