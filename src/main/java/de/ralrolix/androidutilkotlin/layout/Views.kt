/*
 * Factory for strut views that keep a fixed dp size whatever the parent allows.
 */
package de.ralrolix.androidutilkotlin.layout

import android.content.Context
import android.view.View

object Views {
    fun strut(context: Context, widthDp: Float, heightDp: Float): View {
        return SpaceView(
            context,
            widthDp,
            heightDp
        )
    }
}
