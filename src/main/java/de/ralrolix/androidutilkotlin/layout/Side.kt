/*
 * Immutable holder pairing a view with an integer, with no behavior.
 */
package de.ralrolix.androidutilkotlin.layout

import android.view.View

class Side(val view: View, val which: Int)
