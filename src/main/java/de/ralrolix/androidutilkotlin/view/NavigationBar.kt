/*
 * Builds a toolbar-styled bar that rebuilds its whole child tree each time leftItems, rightItems,
 * titleView or largeTitleView is assigned. The left items, a stretching title slot and the right
 * items go into one horizontal row, and an optional large title is stacked below that row in a
 * column. After each layout pass the title is moved sideways toward the centre of the full bar.
 * Each draw then adds a one-pixel border stroke over the children.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.largeSpaceDp
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.getLeftRelativeTo
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.removeFromParent
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.ViewLayoutParams
import kotlin.math.max

class NavigationBar(context: Context) : FrameLayout(context), ViewStyle {
    // * Props

    var leftItems: Array<View> = arrayOf()
        set(value) {
            field = value
            // Every assignment rebuilds all children through setup, even if the same array is
            // assigned again.
            setup()
        }

    var rightItems: Array<View> = arrayOf()
        set(value) {
            field = value
            setup()
        }

    var titleView: View? = null
        set(value) {
            field = value
            setup()
        }

    var largeTitleView: View? = null
        set(value) {
            field = value
            setup()
        }
    /**
     * The container is created once and reused by every rebuild. It has the fixed toolbar height,
     * so the title is wrapped in width and filled in height inside it.
     */
    private val titleViewContainer: FrameLayout =
        FrameLayout(context).apply {
            ViewLayoutParams(this).heightDp(AppStyle.config.toolbarHeightDp)
        }

    /**
     * Stroke only, one pixel wide. Its bounds are reset to the whole view on each draw.
     */
    private val borderDrawable: ShapeDrawable =
        ShapeDrawable(BorderShape).apply {
            paint.color = AppStyle.config.toolbarBorderColor
            paint.strokeWidth = this@NavigationBar.px(1.0f).toFloat()
            paint.style = Paint.Style.STROKE
        }

    // * Setup

    init {
        setBackgroundColor(AppStyle.config.toolbarBgColor)
        // Horizontal page margins only, with no vertical padding.
        setPaddingDp(pageMarginDp, 0f, pageMarginDp, 0f)
    }

    override val foregroundColor: Int = AppStyle.config.toolbarTextColor
    override val tintColor: Int = AppStyle.config.toolbarTintColor

    // * Methods

    fun setLeftItem(v: View) {
        // Replaces the whole left array, dropping any other left items.
        leftItems = arrayOf(v)
    }

    fun setRightItem(v: View) {
        rightItems = arrayOf(v)
    }

    fun setTitle(
        @StringRes titleResId: Int,
    ) {
        setTitle(context.getString(titleResId))
    }

    fun setTitle(title: String) {
        // Assigning titleView triggers setup, which moves this new TextView into the title
        // container.
        titleView =
            TextView(context).apply {
                text = title
                textSize = AppStyle.config.toolbarTitleTextSize
                setTextColor(AppStyle.config.toolbarTextColor)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER_VERTICAL
            }
    }

    private fun setup() {
        // Drops the previous row and column. Fresh RowView and ColumnView instances are built on
        // every call.
        removeAllViews()

        titleView?.let {
            // Each view is detached from its old parent first, because adding a view that still
            // has a parent throws.
            it.removeFromParent()
            titleViewContainer.addView(it, LayoutParamConstants.wrapFill)
        }

        val topRow =
            RowView(context).apply {
                spacingDp = largeSpaceDp
            }

        leftItems.forEach {
            it.removeFromParent()
            // Weight 0 keeps each item at its natural width.
            topRow.add(it, VerticalAlignment.Center, 0f)
        }

        titleViewContainer.removeFromParent()
        // Weight 1 gives the title container all the row width that the items leave over.
        topRow.add(titleViewContainer, VerticalAlignment.Center, 1f)

        rightItems.forEach {
            it.removeFromParent()
            topRow.add(it, VerticalAlignment.Center, 0f)
        }

        val content =
            ColumnView(context).apply {
                add(topRow, HorizontalAlignment.Fill)
                largeTitleView?.let {
                    it.removeFromParent()
                    add(it, HorizontalAlignment.Fill)
                    // The medium space is added only when a large title exists, so it separates
                    // the large title from the bottom edge.
                    addSpace(mediumSpaceDp)
                }
            }

        addView(content, LayoutParamConstants.fillFill)
    }

    override fun draw(canvas: Canvas) {
        // The border is drawn after the children so it stays on top of them.
        super.draw(canvas)
        borderDrawable.setBounds(0, 0, width, height)
        borderDrawable.draw(canvas)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // This must run after super.onLayout, because it reads the positions that pass has just
        // assigned.
        fixTitleViewLayout()
    }

    // Shifts the title so it is centered in the whole bar, not just in its container
    private fun fixTitleViewLayout() {
        val tv = titleView ?: return
        val x = width / 2 - tv.width / 2
        val leftRel = tv.getLeftRelativeTo(this)
        // The title is shifted by the gap between its current bar-relative left and the centred
        // target x. For example, take a bar 400 wide and a title 100 wide, so x is 150. If the
        // title's left is 0 in its container and 80 in the bar, it moves to 0 - (80 - 150) = 70,
        // which puts it at 150 in the bar. A result below 0 is clamped so the title never moves
        // left of its container.
        val maxXRel = max(0, tv.left - (leftRel - x))
        tv.layout(maxXRel, tv.top, maxXRel + tv.width, tv.bottom)
        tv.invalidate()
    }

}
