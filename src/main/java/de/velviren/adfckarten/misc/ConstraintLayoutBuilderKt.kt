@file:JvmName("ConstraintLayoutBuilderKt")

package de.velviren.adfckarten.misc

import android.view.View
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Each access creates a new Side pairing this view with a ConstraintSet side constant.
 */
val View.leftSide
	get() = Side(view = this, which = ConstraintSet.LEFT)

	val View.topSide
		get() = Side(view = this, which = ConstraintSet.TOP)

val View.bottomSide
	get() = Side(view = this, which = ConstraintSet.BOTTOM)

val View.rightSide
	get() = Side(view = this, which = ConstraintSet.RIGHT)
