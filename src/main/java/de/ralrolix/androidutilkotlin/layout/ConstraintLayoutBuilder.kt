/*
 * Builds constraints for a ConstraintLayout: buildLayout clones the layout's current constraints
 * into a ConstraintSet, passes a builder to the block, then applies the set back. The builder
 * hands out sequential view IDs from 1000, adds subviews at wrap_content and returns a Pin over
 * the shared set, while the Side extensions name a view's edges.
 */
package de.ralrolix.androidutilkotlin.layout

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

class ConstraintLayoutBuilder (val view: ConstraintLayout){
    private var nextId = 1000

    val constraintSet = ConstraintSet()

    init {
        // A layout without an ID takes the first one, so it gets 1000 and subviews start at 1001.
        if (view.id == View.NO_ID) view.id = id()
    }

    fun addSubviewAndPin(subview: View,
                         flexibleWidth: Boolean = false,
                         flexibleHeight: Boolean = false): Pin {
        // Each subview gets a fresh ID, since ConstraintSet refers to views by ID.
        subview.id = nextId++
        view.addView(subview, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT))
        return Pin(constraintSet, subview, flexibleWidth, flexibleHeight)
    }

    fun add(block: ConstraintSet.() -> Unit) = block.invoke(constraintSet)

    /** Gets a new view ID for yourself */
    fun id() = nextId++
}

fun ConstraintLayout.buildLayout(b: (ConstraintLayoutBuilder) -> Unit): ConstraintLayout {
    val builder = ConstraintLayoutBuilder(this)
    builder.constraintSet.clone(this)
    b(builder)
    // Constraints added in the block take effect only here, after it returns.
    builder.constraintSet.applyTo(this)
    return this
}

val View.topSide get() = Side(this, ConstraintSet.TOP)
val View.bottomSide get() = Side(this, ConstraintSet.BOTTOM)
val View.leftSide get() = Side(this, ConstraintSet.LEFT)
val View.rightSide get() = Side(this, ConstraintSet.RIGHT)
