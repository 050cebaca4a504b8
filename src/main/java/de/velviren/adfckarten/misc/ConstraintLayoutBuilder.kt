/*
 * Builds a ConstraintLayout in one pass. The init block clones the empty layout into a
 * ConstraintSet, runs the caller's build lambda on a Builder, then applies the collected
 * constraints. The layout, each added subview and id() all draw from one id counter per builder.
 * The Side extension properties pair a view with a ConstraintSet side constant.
 */
package de.velviren.adfckarten.misc

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.ralrolix.androidutilkotlin.layout.Pin

// 轻量封装，方便使用 ConstraintLayout
class ConstraintLayoutBuilder(val context: Context, build: Builder.() -> Unit) {
	private var nextId = 1000
	val view: ConstraintLayout

	init {
		view = ConstraintLayout(context)
		// The layout takes id 1000, so the first added subview gets 1001.
		view.setId(nextId++)

		val builder = Builder()
		builder.constraintSet.clone(view)
		builder.build()
		builder.constraintSet.applyTo(view)
	}

	inner class Builder {
		val constraintSet = ConstraintSet()
		val view: ConstraintLayout = this@ConstraintLayoutBuilder.view

		fun addSubviewAndPin(
			subview: View,
			flexibleWidth: Boolean = false,
			flexibleHeight: Boolean = false,
		): Pin {
			subview.setId(nextId++)
			view.addView(subview, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT))
			return Pin(constraintSet, subview, flexibleWidth, flexibleHeight)
		}

		fun add(block: ConstraintSet.() -> Unit) {
			constraintSet.run(block)
		}

		fun id() = nextId++
	}
}

val View.leftSide
	get() = Side(view = this, which = ConstraintSet.LEFT)

	val View.topSide
		get() = Side(view = this, which = ConstraintSet.TOP)

val View.bottomSide
	get() = Side(view = this, which = ConstraintSet.BOTTOM)

val View.rightSide
	get() = Side(view = this, which = ConstraintSet.RIGHT)
