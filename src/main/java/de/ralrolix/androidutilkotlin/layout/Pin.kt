package de.ralrolix.androidutilkotlin.layout

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Connects a view within its parent
 */
class Pin(
    val constraintSet: ConstraintSet,
    val subview: View,
    flexibleWidth: Boolean,
    flexibleHeight: Boolean
) {
    /**
     * In this mode, applying the set leaves the view's current visibility alone instead of
     * overwriting it with the cloned value.
     */
    init {
        constraintSet.setVisibilityMode(subview.id, ConstraintSet.VISIBILITY_MODE_IGNORE)
        // A size is always set here, replacing any cloned width or height. widthDp and heightDp
        // may replace it again later.
        if (flexibleWidth)
            stretchHorizontally()
        else
            wrapWidth()

        if (flexibleHeight)
            stretchVertically()
        else
            wrapHeight()
    }

    private fun wrapWidth(): Pin {
        constraintSet.constrainWidth(subview.id, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        return this
    }

    private fun wrapHeight(): Pin {
        constraintSet.constrainHeight(subview.id, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        return this
    }

    private fun stretchHorizontally(): Pin {
        // Zero means match constraint: the width spans between the left and right connections, so
        // both should be connected.
        constraintSet.constrainWidth(subview.id, ConstraintSet.MATCH_CONSTRAINT)
        return this
    }

    private fun stretchVertically(): Pin {
        constraintSet.constrainHeight(subview.id, ConstraintSet.MATCH_CONSTRAINT)
        return this
    }

    /**
     * Connect this view's left side to the given [side] with the specified [spacingDp]
     */
    fun left(side: Side, spacingDp: Float = 0f): Pin {
        // Spacing is converted to pixels with the subview's context. side.which picks the edge of
        // the target view to attach to.
        constraintSet.connect(subview.id, ConstraintSet.LEFT, side.view.id, side.which, subview.px(spacingDp))
        return this
    }

    /**
     * Connect this view's top side to the given [side] with the specified [spacingDp]
     */
    fun top(side: Side, spacingDp: Float = 0f): Pin {
        constraintSet.connect(subview.id, ConstraintSet.TOP, side.view.id, side.which, subview.px(spacingDp))
        return this
    }

    /**
     * Connect this view's right side to the given [side] with the specified [spacingDp]
     */
    fun right(side: Side, spacingDp: Float = 0f): Pin {
        constraintSet.connect(subview.id, ConstraintSet.RIGHT, side.view.id, side.which, subview.px(spacingDp))
        return this
    }

    /**
     * Connect this view's bottom side to the given [side] with the specified [spacingDp]
     */
    fun bottom(side: Side, spacingDp: Float = 0f): Pin {
        constraintSet.connect(subview.id, ConstraintSet.BOTTOM, side.view.id, side.which, subview.px(spacingDp))
        return this
    }

    /**
     * Set the view width
     */
    fun widthDp(widthDp: Float): Pin {
        constraintSet.constrainWidth(subview.id, subview.px(widthDp))
        return this
    }

    /**
     * Set the view height
     */
    fun heightDp(heightDp: Float): Pin {
        constraintSet.constrainHeight(subview.id, subview.px(heightDp))
        return this
    }

    /**
     * Center the view horizontally in relation to the other view
     */
    fun centerHorizontallyIn(otherView: View): Pin {
        // Connecting both edges with zero margin centres a wrapped view. A stretched view fills
        // the whole span instead.
        left(otherView.leftSide)
        right(otherView.rightSide)
        return this
    }

    /**
     * Center the view vertically in relation to the other view
     */
    fun centerVerticallyIn(otherView: View): Pin {
        top(otherView.topSide)
        bottom(otherView.bottomSide)
        return this
    }

    /**
     * Center the view fully in relation to the other view
     */
    fun centerIn(otherView: View): Pin {
        centerHorizontallyIn(otherView)
        centerVerticallyIn(otherView)
        return this
    }
}
