/*
 * Pairs a view with an Int side, such as ConstraintSet.LEFT or TOP.
 */
package de.velviren.adfckarten.misc

import android.view.View

class Side(
	val view: View,
	val which: Int,
)
