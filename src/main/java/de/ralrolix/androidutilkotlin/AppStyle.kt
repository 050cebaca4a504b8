package de.ralrolix.androidutilkotlin

import android.view.View
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.setPaddingDp

/**
 * Read on every access, so changes to AppStyle.config take effect at once.
 */
val tinySpaceDp get() = AppStyle.config.tinySpaceDp
val smallSpaceDp get() = AppStyle.config.smallSpaceDp
val mediumSpaceDp get() = AppStyle.config.mediumSpaceDp
val largeSpaceDp get() = AppStyle.config.largeSpaceDp
val pageMarginDp get() = AppStyle.config.pageMarginDp

fun View.withCellPadding() = apply {
    setPaddingDp(pageMarginDp, smallSpaceDp, pageMarginDp, smallSpaceDp)
}

fun View.ensureLargeEnoughTouchArea() {
    val touchAreaSize = context.px(AppStyle.config.minimumTouchAreaSizeDp)
    // Zero is an unspecified measure spec, so this yields the view's natural size.
    measure(0, 0)
    // Half goes to each side: a 48px target and a 30px height add 9px top and bottom. Once large
    // enough, a repeat call adds 0.
    val extraVertical =
        if (measuredHeight < touchAreaSize) (touchAreaSize - measuredHeight) / 2 else 0
    val extraHorizontal = if (measuredWidth < touchAreaSize) (touchAreaSize - measuredWidth) / 2 else 0
    setPadding(
        paddingLeft + extraHorizontal,
        paddingTop + extraVertical,
        paddingRight + extraHorizontal,
        paddingBottom + extraVertical
    )
}
