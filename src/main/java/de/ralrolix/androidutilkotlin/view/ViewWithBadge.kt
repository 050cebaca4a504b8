/*
 * Wraps a view in a frame that it fills and lays a small badge over its top-right corner, inset by
 * the tiny spacing on the top and right. The badge is added after the target, so it draws above
 * it.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.px

class ViewWithBadge(context: Context, targetView: View) : FrameLayout(context) {
    val badge: Badge = Badge.small(context)

    init {
        addView(targetView, LayoutParamConstants.fillFill)

        val badgeParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        badgeParams.gravity = Gravity.TOP or Gravity.RIGHT

        val px = context.px(AppStyle.config.tinySpaceDp)
        badgeParams.setMargins(0, px, px, 0)
        addView(badge.badgeView, badgeParams)
    }
}
