/*
 * Holds colors, corner radius, margin and inner padding for a bordered view; the border colors
 * default to the shared AppStyle config.
 */
package de.ralrolix.androidutilkotlin.layout

import android.graphics.Color
import android.graphics.RectF
import de.ralrolix.androidutilkotlin.AppStyle

class BorderSpec(init: BorderSpec.()->Unit) {
    var enabledBackgroundColor: Int = Color.TRANSPARENT
    var disabledBackgroundColor: Int = Color.TRANSPARENT
    var pressedBackgroundColor:  Int = Color.TRANSPARENT
    var cornerRadiusDp: Float = 3f
    var marginDp = RectF(1f, 1f, 1f, 1f)
    var innerPaddingDp = RectF()
    var enabledColor: Int = AppStyle.config.viewBorderColorEnabled
    var disabledColor: Int = AppStyle.config.viewBorderColorDisabled
    var pressedColor: Int = AppStyle.config.pressedColor

    /**
     * Runs after the property initializers above, so the block overrides their defaults.
     */
    init {
        init(this)
    }


}
