/*
 * Lays out visible children in one horizontal row with spacing between them. Unweighted children
 * get their measured width, and weighted children divide the leftover width in proportion to their
 * weights. Measuring and layout cast every child's params to LinearLayout.LayoutParams, whose
 * weight and gravity hold the flex and alignment that add writes. onMeasure measures unweighted
 * children through totalNaturalWidth, then measures weighted ones and records each child's x in
 * childXs; onLayout only reads those positions, so it depends on the preceding measure pass. A
 * child's horizontal padding never counts toward its slot: it hangs outside, overlapping the
 * spacing or the row's padding.
 */
package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max

open class RowView(context: Context) : ViewGroup(context) {
    // Left edge of each child (including its own padding), computed in onMeasure and used in onLayout
    private var childXs = FloatArray(0)
    /**
     * Sum of the weights of visible children, rebuilt on each onMeasure; zero means no child
     * shares the leftover width.
     */
    private var flexSum = 0f
    /**
     * Gap in pixels between consecutive visible children; GONE children add no gap.
     */
    var spacing: Int = 0
        set(value) {
            field = value
            requestLayout()
        }
    /**
     * Reads and writes spacing through the context's dp and px conversions, so setting it also
     * triggers a relayout.
     */
    var spacingDp: Float
        get() = context.dp(spacing)
        set(value) {
            spacing = context.px(value)
        }
    /**
     * When true, onMeasure replaces this view's top and bottom padding with the largest of the
     * visible children's, discarding any vertical padding set before.
     */
    var usesPaddingFromChildren = false

    fun add(view: View, verticalAlignment: VerticalAlignment = VerticalAlignment.Top, flex: Float? = null) {
        // Fill forces MATCH_PARENT; the other alignments keep the view's existing height or fall
        // back to WRAP_CONTENT.
        val height = if (verticalAlignment == VerticalAlignment.Fill) LayoutParams.MATCH_PARENT else view.layoutParams?.height ?: LayoutParams.WRAP_CONTENT
        val natWidth = view.layoutParams?.width ?: LayoutParams.WRAP_CONTENT
        // An explicit flex wins over any weight already on the view's params.
        val weight = flex ?: Companion.flex(view)
        // A weighted child's width comes only from its share of the leftover width, so its natural
        // width is dropped.
        val width = if (weight > 0) 0 else natWidth
        val params = LinearLayout.LayoutParams(width, height, weight)
        // Gravity stores the alignment so verticalAlignment can map it back; only these four
        // values round-trip.
        when (verticalAlignment) {
            VerticalAlignment.Top -> params.gravity = Gravity.TOP
            VerticalAlignment.Center -> params.gravity = Gravity.CENTER_VERTICAL
            VerticalAlignment.Bottom -> params.gravity = Gravity.BOTTOM
            VerticalAlignment.Fill -> params.gravity = Gravity.FILL_VERTICAL
        }
        addView(view, params)
    }

    init {
        // Children are placed into the padding area by their own padding or by
        // usesPaddingFromChildren, so padding must not clip them.
        clipToPadding = false
    }

    fun addFlexibleSpace() {
        // An empty view with weight 1; with no other weighted child it takes all leftover width.
        add(flexibleSpace())
    }

    fun addSpace(widthDp: Float) {
        add(Views.strut(context, widthDp, 1f))
    }

    /**
     * Creates the view but doesn't add it, so callers can pass it to add with another alignment.
     */
    fun flexibleSpace(): View {
        val v = View(context)
        setFlex(v, 1f)
        return v
    }

    fun space(widthDp: Float): View {
        return Views.strut(context, widthDp, 1f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        if (usesPaddingFromChildren) {
            // Take over the largest vertical padding of the visible children as own padding
            var topPadding = 0
            var bottomPadding = 0
            forEachChild { child ->
                if (child.visibility == GONE) {
                    return@forEachChild
                }
                topPadding = max(topPadding, child.paddingTop)
                bottomPadding = max(bottomPadding, child.paddingBottom)
            }
            setPadding(paddingLeft, topPadding, paddingRight, bottomPadding)
        }
        // -1 marks a height the parent doesn't fix; children are then measured without a height
        // limit.
        val knownHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec) else -1
        val totalNaturalWidth = totalNaturalWidth(knownHeight)
        // Under AT_MOST or UNSPECIFIED the row takes exactly its natural width or minimumWidth.
        // Weighted children then share only what minimumWidth adds beyond the natural width.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                max(paddingLeft + totalNaturalWidth + paddingRight, minimumWidth),
                MeasureSpec.EXACTLY
            )
        }
        val widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        flexSum = 0f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val params = child.layoutParams as LinearLayout.LayoutParams
            flexSum += params.weight
        }
        // A negative value means the row is overfull: weighted children get no share, and
        // unweighted ones run past the right edge.
        val remainingWidth = widthSize - totalNaturalWidth
        if (remainingWidth < 0) {
            Log.e(javaClass.name, "Overfull row encountered: " + (-remainingWidth) + "px")
        }
        // Indexed by child position, GONE children included; their entries go stale, but onLayout
        // skips them.
        if (childXs.size != childCount) {
            childXs = FloatArray(childCount)
        }
        var curX = paddingLeft.toFloat()
        var first = true
        var maxChildHeightWithoutPadding = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (!first) {
                curX += spacing.toFloat()
            }
            val params = child.layoutParams as LinearLayout.LayoutParams
            // The child's left padding sits left of curX, so its content starts at curX.
            childXs[i] = curX - child.paddingLeft
            val childOuterWidth: Float
            if (flexSum > 0 && params.weight > 0) {
                // Example: 300px free, weights 1 and 2, no padding: widths 100 and 200. Positions
                // stay fractional in childXs so rounding doesn't accumulate. An overfull row has no
                // free width to split.
                childOuterWidth = max(remainingWidth, 0) * params.weight / flexSum + child.paddingLeft + child.paddingRight
                val childInnerWidth = Math.round(childOuterWidth)
                val childHeightSpec = childHeightMeasureSpec(knownHeight, child)
                child.measure(MeasureSpec.makeMeasureSpec(childInnerWidth, MeasureSpec.EXACTLY), childHeightSpec)
            } else {
                // Unweighted children keep the measurement taken in totalNaturalWidth earlier in
                // this pass.
                childOuterWidth = child.measuredWidth.toFloat()
            }
            // curX moves to where the child's content ends, and its right padding overlaps the
            // next spacing. Example: curX 10, padding 4 and 4, measured width 50 gives childXs 6
            // and curX 52.
            curX = childXs[i] + (childOuterWidth - child.paddingRight)
            var childHeightWithoutPadding = child.measuredHeight
            // The row's own padding already covers this, since it was copied from the children
            // above.
            if (usesPaddingFromChildren) {
                childHeightWithoutPadding -= child.paddingTop + child.paddingBottom
            }
            maxChildHeightWithoutPadding = max(maxChildHeightWithoutPadding, childHeightWithoutPadding)
            first = false
        }
        val myHeight = max(maxChildHeightWithoutPadding + paddingTop + paddingBottom, minimumHeight)
        super.onMeasure(
            widthMeasureSpec,
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) MeasureSpec.makeMeasureSpec(
                myHeight,
                MeasureSpec.EXACTLY
            ) else heightMeasureSpec
        )
    }

    /**
     * Returns the summed content width of visible unweighted children, plus the spacing between
     * all visible children, weighted ones included. It also measures those unweighted children,
     * and onMeasure relies on this instead of measuring them again.
     */
    private fun totalNaturalWidth(knownHeight: Int): Int {
        var width = 0
        var first = true
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (!first) {
                width += spacing
            }
            val params = child.layoutParams as LinearLayout.LayoutParams
            if (params.weight == 0f) {
                val childHeightSpec = childHeightMeasureSpec(knownHeight, child)
                // params.width is passed as the width spec itself, matching the packed MeasureSpec
                // that ViewLayoutParams.widthDp and maxWidthDp store there.
                child.measure(params.width, childHeightSpec)
                width += child.measuredWidth - child.paddingLeft - child.paddingRight
            }
            first = false
        }
        return width
    }

    /**
     * Chooses one child's height spec. Example: knownHeight 100 with row padding 8 and 8 gives a
     * wrap-content child AT_MOST 84.
     */
    private fun childHeightMeasureSpec(knownHeight: Int, child: View): Int {
        val params = child.layoutParams as LinearLayout.LayoutParams
        if (knownHeight < 0) {
            // Only a height packed as an EXACTLY spec, as ViewLayoutParams.heightDp stores it,
            // passes through unchanged; a packed AT_MOST height falls to the defaults below.
            if (params.height != LayoutParams.WRAP_CONTENT &&
                params.height != LayoutParams.MATCH_PARENT &&
                MeasureSpec.getMode(params.height) == MeasureSpec.EXACTLY
            ) {
                return params.height
            }
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        }
        val contentHeight = knownHeight - paddingTop - paddingBottom
        if (verticalAlignment(params.gravity) == VerticalAlignment.Fill) {
            // Grown by the child's own padding where onLayout lets it reach into this view's padding.
            return MeasureSpec.makeMeasureSpec(contentHeight + if (usesPaddingFromChildren) child.paddingTop + child.paddingBottom else 0, MeasureSpec.EXACTLY)
        }
        if (params.height != LayoutParams.WRAP_CONTENT &&
            params.height != LayoutParams.MATCH_PARENT &&
            MeasureSpec.getMode(params.height) == MeasureSpec.EXACTLY
        ) {
            return params.height
        }
        return MeasureSpec.makeMeasureSpec(
            contentHeight,
            MeasureSpec.AT_MOST
        )
    }

    /**
     * Places each child vertically by its alignment, and horizontally at its rounded childXs
     * position with its measured width.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val totalHeight = b - t
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val params = child.layoutParams as LinearLayout.LayoutParams
            val vertical = verticalAlignment(params.gravity)
            var childTop: Int
            var childBottom: Int
            when (vertical) {
                VerticalAlignment.Top -> {
                    childTop = paddingTop - if (usesPaddingFromChildren) child.paddingTop else 0
                    childBottom = childTop + child.measuredHeight
                }
                VerticalAlignment.Center -> {
                    // Centers within the full height, ignoring padding. Example: height 100 and
                    // child 40 give top 30.
                    childTop = (totalHeight - child.measuredHeight) / 2
                    childBottom = childTop + child.measuredHeight
                }
                VerticalAlignment.Bottom -> {
                    var y = totalHeight - paddingBottom
                    if (usesPaddingFromChildren) y += child.paddingBottom
                    childTop = y - child.measuredHeight
                    childBottom = y
                }
                VerticalAlignment.Fill -> {
                    // Fill uses the row's bounds rather than the child's measured height, and
                    // these can differ when the row's height wasn't exact.
                    childTop = paddingTop
                    childBottom = totalHeight - paddingBottom
                    if (usesPaddingFromChildren) {
                        childTop -= child.paddingTop
                        childBottom += child.paddingBottom
                    }
                }
            }
            val left = Math.round(childXs[i])
            val right = left + child.measuredWidth
            child.layout(left, childTop, right, childBottom)
        }
    }

    /**
     * Inverse of the mapping in add; any other gravity is logged and treated as Top.
     */
    private fun verticalAlignment(gravity: Int): VerticalAlignment {
        return when (gravity) {
            Gravity.CENTER_VERTICAL -> VerticalAlignment.Center
            Gravity.TOP -> VerticalAlignment.Top
            Gravity.BOTTOM -> VerticalAlignment.Bottom
            Gravity.FILL_VERTICAL -> VerticalAlignment.Fill
            else -> {
                Log.e(
                    javaClass.name,
                    "Unexpected gravity $gravity, assume TOP"
                )
                VerticalAlignment.Top
            }
        }
    }

    companion object {
        /**
         * Replaces the view's params with LinearLayout params that keep only width and height, so
         * margins or gravity set earlier are lost.
         */
        fun setFlex(view: View, flex: Float) {
            val width = (view.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            val height = (view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            view.layoutParams = LinearLayout.LayoutParams(
                width,
                height,
                flex
            )
        }

        /**
         * Views without LinearLayout params count as unweighted.
         */
        fun flex(view: View): Float {
            val lp = view.layoutParams
            if (lp is LinearLayout.LayoutParams) {
                return lp.weight
            }
            return 0f
        }
    }
}
