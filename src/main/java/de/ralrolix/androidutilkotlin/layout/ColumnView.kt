package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import de.ralrolix.androidutilkotlin.AppStyle
import kotlin.math.max
import kotlin.math.roundToInt

open class ColumnView(context: Context): ViewGroup(context) {

    init {
        // Lets children draw into the padding area, where overlapping child padding ends up.
        clipToPadding = false
    }

    var spacing = 0
        set(value) {
            field = value
            requestLayout()
        }
    /** Spacing between children, in DP (density-independent pixels). Defaults to 0DP */
    var spacingDp: Float
        get() = context.dp(spacing)
        set(value){
            spacing = context.px(value)
        }

    /** Adds the [view] to this ColumnView, aligned as specified by [horizontalAlignment].
     *  [flex] specifies how much extra space should the view be assigned to vertically when the
     *   column is higher than needed to fit all children at their natural height. If omitted, it is
     *    assumed to be [view]'s layout_weight. If neither is given, the weight defaults to 0.
     */
    fun add(view: View, horizontalAlignment: HorizontalAlignment = HorizontalAlignment.Left,
            flex: Float? = null){
        val width = view.layoutParams?.width ?: WRAP_CONTENT
        val height = view.layoutParams?.height ?: WRAP_CONTENT
        // An explicit flex overrides the weight the view already had.
        val flex = flex ?: flex(view)
        // Always replaces the view's layout params with LinearLayout.LayoutParams. A flexible view
        // gets height 0 because its height comes from its share of the extra space.
        addView(view, LinearLayout.LayoutParams(
                if (horizontalAlignment == HorizontalAlignment.Fill) MATCH_PARENT else width,
                if (flex > 0) 0 else height, flex).apply {
            gravity = when(horizontalAlignment){
                HorizontalAlignment.Left -> Gravity.LEFT
                HorizontalAlignment.Center -> Gravity.CENTER_HORIZONTAL
                HorizontalAlignment.Right -> Gravity.RIGHT
                HorizontalAlignment.Fill -> Gravity.FILL_HORIZONTAL
            }
        })
    }

    /** Adds a view that takes up all available vertical space, thus pushing the following views
     *  down to the bottom of the column */
    fun addFlexibleSpace() = add(flexibleSpace())

    /** Adds empty space vertically to this column */
    fun addSpace(heightDp: Float) = add(space(heightDp))

    /** Adds a horizontal line with border-color to this column. */
    fun addHLine(heightDp: Float = 1f){
        val view = space(heightDp)
        view.setBackgroundColor(AppStyle.config.toolbarBorderColor)
        add(view)
    }


    fun flexibleSpace(): View {
        val space = View(context)
        // Weight 1 makes it share extra height equally with other weight-1 children.
        setFlex(space, 1f)
        return space
    }

    fun space(heightDp: Float): View {
        val space = View(context)
        ViewLayoutParams(space).heightDp(heightDp)
        return space
    }

    override fun onMeasure(widthMeasureSpecIn: Int, heightMeasureSpecIn: Int) {
        // Each measure pass overwrites this view's left and right padding with the largest padding
        // among visible children.
        if (usesPaddingFromChildren){
            var maxPaddingLeft = 0
            var maxPaddingRight = 0
            forEachChild { child: View ->
                if (child.visibility != GONE) {
                    maxPaddingLeft = max(maxPaddingLeft, child.paddingLeft)
                    maxPaddingRight = max(maxPaddingRight, child.paddingRight)
                }
            }

            setPadding(maxPaddingLeft, paddingTop, maxPaddingRight, paddingBottom)
        }

        val widthMeasureSpec: Int
        // Find the width available for children
        val totalWidth = if (MeasureSpec.getMode(widthMeasureSpecIn) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(widthMeasureSpecIn) else -1
        // Find out how high it would be if all views were at their natural height
        val naturalHeight = totalNaturalHeight(totalWidth)
        // If unknown height is given, default to natural height
        val heightMeasureSpec = if (MeasureSpec.getMode(heightMeasureSpecIn) == MeasureSpec.EXACTLY)
            // A non-exact height becomes exactly the natural height plus vertical padding, but
            // never less than minimumHeight.
            heightMeasureSpecIn else
            MeasureSpec.makeMeasureSpec(max(paddingTop + naturalHeight + paddingBottom, minimumHeight),
                    MeasureSpec.EXACTLY )
        // Height available for children
        val freeSpace = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        flexSum = 0f
        for (i in 0 until childCount){
            val child = getChildAt(i)
            if (child.visibility != GONE){
                val childLayoutParams = child.layoutParams as LinearLayout.LayoutParams
                flexSum += childLayoutParams.weight
            }
        }

        val extraHeight = freeSpace - naturalHeight
        if (extraHeight < 0){
            Log.e(javaClass.name, "Overfull column encountered: ${-extraHeight}px" )
        }
        // Indexed by child position, including GONE children, whose slots keep stale values. The
        // array is reallocated only when the child count changes.
        if (childYs.size != childCount){
            childYs = FloatArray(childCount)
        }
        var childY = paddingTop.toFloat()
        var first = true
        var width = 0
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView.visibility == GONE) {
                continue
            }
            if (!first) {
                childY += spacing.toFloat()
            }
            val layoutParams = childView.layoutParams as LinearLayout.LayoutParams
            // Shifts the child up by its top padding so that padding overlaps the previous child.
            // For example, if the previous child ends at 100 and this child's paddingTop is 4, it
            // starts at 96.
            childY -= childView.paddingTop
            childYs[i] = childY
            val childHeight: Float = if (flexSum > 0 && layoutParams.weight > 0) {
                // Extra height is split by weight, plus the child's own vertical padding. For
                // example, with extraHeight 300 and weights 1 and 2 (flexSum 3), the weight-2
                // child gets 200 plus its padding. An overfull column has none to split.
                val totalHeight = max(extraHeight, 0) * layoutParams.weight / flexSum + childView.paddingTop + childView.paddingBottom
                val height = totalHeight.roundToInt()
                childView.measure(
                        childWidthMeasureSpec(totalWidth, childView),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                )
                // Keeps the unrounded height so rounding errors do not accumulate in childY.
                totalHeight
            } else {
                // Child's height is known, calculation already done
                childView.measuredHeight.toFloat()
            }
            childY += childHeight - childView.paddingBottom
            var childWidth = childView.measuredWidth
            if (usesPaddingFromChildren) {
                // Child padding extends into this view's padding, so it is not counted in the
                // content width.
                childWidth -= childView.paddingLeft + childView.paddingRight
            }
            width = max(width, childWidth)
            first = false
        }
        width += paddingLeft + paddingRight
        width = max(width, minimumWidth)
        // A non-exact width becomes the widest child plus horizontal padding, and at least
        // minimumWidth.
        if (MeasureSpec.getMode(widthMeasureSpecIn) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec = widthMeasureSpecIn
        }
        // Both specs are EXACTLY here, so the measured size equals their sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    private fun totalNaturalHeight(targetWidth: Int): Int {
        var height = 0
        var first = true
        for (i in 0 until childCount){
            val child = getChildAt(i)
            if (child.visibility == GONE){
                continue
            }
            if (!first) {
                height += spacing
            }
            val layoutParams = child.layoutParams as LinearLayout.LayoutParams
            if (debug) {
                Log.i(javaClass.name, "Log")
            }
            //We don't count the height of flexible views
            if (layoutParams.weight == 0f){
                child.measure(childWidthMeasureSpec(targetWidth, child), layoutParams.height)
                //We don't include padding in the height,
                //we'll embed it into childY as a negative offset before calculating the correct padding
                height += child.measuredHeight - child.paddingTop - child.paddingBottom
            }
            first = false
        }
        return height
    }

    private fun childWidthMeasureSpec(targetWidth: Int, child: View): Int {
        val childLayoutParams = child.layoutParams as LinearLayout.LayoutParams
        // When this view's width is unknown, children are unbounded unless their width is already
        // an exact measure spec.
        return if (targetWidth < 0) {
            //Child's width specified as an EXACTLY measure spec, so no need for recalculation
            if (childLayoutParams.width == WRAP_CONTENT
                    || childLayoutParams.width == MATCH_PARENT
                    || MeasureSpec.getMode(childLayoutParams.width) != MeasureSpec.EXACTLY) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                childLayoutParams.width
            }
        } else {
            // The available width excludes this view's own padding.
            val childWidth = targetWidth - paddingLeft - paddingRight
            if (horizontalAlignment(childLayoutParams.gravity) == HorizontalAlignment.Fill) {
                // Fill children are forced to exactly the available width, widened by their own
                // padding where onLayout lets it reach into this view's padding.
                MeasureSpec.makeMeasureSpec(childWidth + if (usesPaddingFromChildren) child.paddingLeft + child.paddingRight else 0, MeasureSpec.EXACTLY)
            } else {
                if (childLayoutParams.width == WRAP_CONTENT
                        || childLayoutParams.width == MATCH_PARENT
                        || MeasureSpec.getMode(childLayoutParams.width) != MeasureSpec.EXACTLY) {
                    // Other children are capped at the available width.
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST)
                } else {
                    childLayoutParams.width
                }
            }
        }
    }

    /** Whether the added children use their padding to indicate border shadows or similar features
     * that ought to overlap the neighboring children */
    var usesPaddingFromChildren = false
    private var flexSum = 0f
    private var childYs = FloatArray(0)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val totalWidth = right - left
        for (i in 0 until childCount){
            val childView = getChildAt(i)
            if (childView.visibility == GONE){
                continue
            }
            val childLayoutParams = childView.layoutParams as LinearLayout.LayoutParams
            val horizontalAlignment = horizontalAlignment(childLayoutParams.gravity)
            var childLeft: Int
            var childRight: Int
            when(horizontalAlignment){
                HorizontalAlignment.Left -> {
                    childLeft = paddingLeft
                    if (usesPaddingFromChildren){
                        // Shifts left by the child's padding so its visible content lines up with
                        // paddingLeft.
                        childLeft -= childView.paddingLeft
                    }
                    childRight = childLeft + childView.measuredWidth
                }
                HorizontalAlignment.Center -> {
                    // Centers on the full width and ignores padding.
                    childLeft = (totalWidth - childView.measuredWidth) / 2
                    childRight = childLeft + childView.measuredWidth
                }
                HorizontalAlignment.Right -> {
                    childRight = totalWidth - paddingRight
                    if (usesPaddingFromChildren){
                        childRight += childView.paddingRight
                    }
                    childLeft = childRight - childView.measuredWidth
                }
                HorizontalAlignment.Fill -> {
                    childLeft = paddingLeft
                    childRight = totalWidth - paddingRight
                    if (usesPaddingFromChildren){
                        childLeft -= childView.paddingLeft
                        childRight += childView.paddingRight
                    }
                }
            }
            // Vertical positions come from the most recent onMeasure pass.
            val childY = childYs[i].roundToInt()
            childView.layout(childLeft, childY, childRight, childY + childView.measuredHeight)
        }
    }

    private fun horizontalAlignment(gravity: Int): HorizontalAlignment {
        // Only these exact gravity values match. Combined flags fall back to Left.
        return when(gravity){
            Gravity.LEFT -> HorizontalAlignment.Left
            Gravity.CENTER_HORIZONTAL -> HorizontalAlignment.Center
            Gravity.RIGHT -> HorizontalAlignment.Right
            Gravity.FILL_HORIZONTAL -> HorizontalAlignment.Fill
            else -> {
                Log.e(javaClass.name, "Unexpected gravity ${gravity}, assume TOP")
                HorizontalAlignment.Left
            }
        }
    }
    var debug = false


    companion object{
        fun setFlex(view: View, flex: Float){
            val width = view.layoutParams?.width ?: LinearLayout.LayoutParams.WRAP_CONTENT
            val height = view.layoutParams?.height ?: LinearLayout.LayoutParams.WRAP_CONTENT
            // The new params keep only width, height and weight. Gravity and margins are dropped.
            view.layoutParams = LinearLayout.LayoutParams(width, height, flex)
        }
        /**
         * Returns 0 for views without LinearLayout.LayoutParams.
         */
        fun flex(view: View) = (view.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f
    }
}
