/*
 * Fixed-size empty view: it ignores the parent's measure specs and always measures exactly its dp
 * width and height, converted to pixels.
 */
package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.view.View

internal class SpaceView(
    context: Context,
    val widthDp: Float,
    val heightDp: Float
) : View(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(context.px(widthDp), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(context.px(heightDp), MeasureSpec.EXACTLY)
        )
    }
}
