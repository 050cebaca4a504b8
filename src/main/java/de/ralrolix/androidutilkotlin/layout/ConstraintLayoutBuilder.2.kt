package de.ralrolix.androidutilkotlin.layout

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

fun ConstraintLayout.buildLayout(b: ConstraintLayoutBuilder.() -> Unit): ConstraintLayout {
    val builder = ConstraintLayoutBuilder(this)
    // Cloning first keeps the constraints already on the children. applyTo then writes the whole
    // edited set back in one step.
    builder.constraintSet.clone(this)
    builder.b()
    builder.constraintSet.applyTo(this)
    return this
}

val View.topSide get() = Side(this, ConstraintSet.TOP)
val View.bottomSide get() = Side(this, ConstraintSet.BOTTOM)
val View.leftSide get() = Side(this, ConstraintSet.LEFT)
val View.rightSide get() = Side(this, ConstraintSet.RIGHT)
