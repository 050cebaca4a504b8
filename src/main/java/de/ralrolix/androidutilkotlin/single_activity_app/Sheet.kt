/*
 * Presents contentView as a modal sheet on a semi-transparent cover that fills the navigation
 * controller, and a tap on the cover dismisses it. On narrow screens the sheet sits at the bottom
 * at full width. On wide screens it is centred with a limited width. show stores the cover so that
 * dismiss can later remove the same view.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.graphics.Color
import android.view.View
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Dismissable
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.dp
import de.ralrolix.androidutilkotlin.layout.layoutParams
import de.ralrolix.androidutilkotlin.layout.withBorder

class Sheet(val navigationController: NavigationController) : Dismissable {
    private var view: View? = null
    var contentView: View? = null

    val backgroundColor = AppStyle.config.contentBackgroundColor
    var minimumWidthDp = AppStyle.config.tabletDefaultMinimumSheetWidth

    fun show() {
        val context = navigationController.context

        // With no contentView set, show returns without presenting anything.
        val content = contentView
            ?: return

        val sheetView = content.withBorder(color = backgroundColor, backgroundColor = backgroundColor)

        val coverView = ColumnView(navigationController.context).apply {
            // This is black at alpha 64 of 255, which dims the page underneath without hiding it.
            setBackgroundColor(Color.argb(64, 0, 0, 0))
            setOnClickListener {
                dismiss()
            }
        }

        val availableWidthDp = context.dp(navigationController.view.width)
        // Below tabletMinimumSizeDp, a single flexible space pushes the sheet to the bottom edge.
        if (availableWidthDp < AppStyle.config.tabletMinimumSizeDp) {
            coverView.addFlexibleSpace()
            coverView.add(sheetView, HorizontalAlignment.Fill)
        }
        else {
            // For example, with 1000 dp available, 80% gives 800, and with minimumWidthDp at 400
            // the sheet is 400 dp wide, so minimumWidthDp acts as a cap here.
            val sheetWidthDp = Math.min(availableWidthDp * 0.8F, minimumWidthDp)
            sheetView.layoutParams().widthDp(sheetWidthDp).wrapHeight()
            coverView.addFlexibleSpace()
            coverView.add(sheetView, HorizontalAlignment.Center)
            coverView.addFlexibleSpace()
        }

        navigationController.present(coverView)

        // Until show has run with content, view stays null and dismiss does nothing.
        this.view = coverView
    }

    override fun dismiss() {
        val view = this.view
        if (view != null) {
            navigationController.dismiss(view)
        }
    }
}
