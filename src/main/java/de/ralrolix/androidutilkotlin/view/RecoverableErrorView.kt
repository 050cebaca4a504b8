/*
 * Shows an error message with a single button below it that lets the user retry. Both sit in a
 * column between two flexible spaces, so the pair stays vertically centered in whatever area the
 * view fills. Pressing the button calls the recover callback.
 */
package de.ralrolix.androidutilkotlin.view

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.R
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.mediumSpaceDp

class RecoverableErrorView(
        context: Context,
        messageId: Int,
        recoverButtonTitleId: Int = R.string.try_again,
        val recover: () -> Unit)
    : FrameLayout(context) {

    /**
     * The message spans the column's full width and centers its lines within it, while the button
     * keeps its own width and is centered horizontally.
     */
    private val messageView = AppStyle.contentTextView(context, messageId).apply {
        gravity = Gravity.CENTER
    }

    private val recoverButton = AppStyle.textButton(context, recoverButtonTitleId) { actionRecover() }

    init {
        ColumnView(context).apply {
            spacingDp = mediumSpaceDp
            addFlexibleSpace()
            add(messageView, HorizontalAlignment.Fill, 0f)
            add(recoverButton, HorizontalAlignment.Center, 0f)
            addFlexibleSpace()
        }.also {
            addView(it, LayoutParamConstants.fillFill)
        }
    }

    private fun actionRecover() {
        recover()
    }
}
