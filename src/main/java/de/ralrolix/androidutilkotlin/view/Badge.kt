/*
 * A count badge: a TextView with white text on a pill-shaped background in the style's negative
 * color. It stays hidden until text is assigned. Assigning a string shows the badge with that
 * text, and assigning null hides it. The companion builds small and large variants that differ in
 * padding and text size.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.smallSpaceDp
import de.ralrolix.androidutilkotlin.tinySpaceDp

class Badge(
    val context: Context,
    val paddingLeftDp: Float = 5f,
    val paddingTopDp: Float = 0f,
    val paddingRightDp: Float = 5f,
    val paddingBottomDp: Float = 0f
) {
    val badgeView = TextView(context).apply {
        text = "0"
        ViewCompat.setBackground(this, defaultBackground())
        setTextColor(Color.WHITE)
        setTextSize(AppStyle.config.tinyTextSize)
        // Starts INVISIBLE, and after construction only the text setter changes its visibility.
        visibility = View.INVISIBLE // only if text is set, shown
        setPaddingDp(paddingLeftDp, paddingTopDp, paddingRightDp, paddingBottomDp)
    }


    var text: String? = null
        set(value) {
            field = value
            // Null is shown as empty text, and the visibility check below uses the same null test.
            badgeView.text = value ?: ""
            badgeView.setVisibleOrGone(value != null)
        }

    private fun defaultBackground(): ColorDrawable {
        // draw is overridden so only a rounded rectangle is painted, using its own Paint in the
        // negative color.
        return object : ColorDrawable(AppStyle.config.negativeColor) {
            private val paint = Paint().apply { color = AppStyle.config.negativeColor }
            private val rect = RectF()
            override fun draw(canvas: Canvas) {

                val b = bounds
                // The corner radius is half the height, so both ends become semicircles. A 20 px
                // tall badge gets r = 10, and for a 21 px height integer division also gives 10.
                val r = ((b.bottom - b.top) / 2).toFloat()
                rect.set(
                    b.left.toFloat(),
                    b.top.toFloat(),
                    b.right.toFloat(),
                    b.bottom.toFloat()
                )
                canvas.drawRoundRect(rect, r, r, paint)
            }
        }
    }



    companion object {
        /**
         * Small variant: horizontal padding of smallSpaceDp, no vertical padding, and the default
         * tiny text size.
         */
        fun small(context: Context): Badge {
            return Badge(
                context,
                smallSpaceDp,
                0f,
                smallSpaceDp,
                0f
            )
        }

        fun large(context: Context): Badge {
            // Large variant: medium horizontal and tiny vertical padding, and the text size is
            // raised to the style's small size after construction.
            return Badge(context, mediumSpaceDp, tinySpaceDp, mediumSpaceDp, tinySpaceDp).apply {
                badgeView.setTextSize(AppStyle.config.smallTextSize)
            }
        }
    }
}
