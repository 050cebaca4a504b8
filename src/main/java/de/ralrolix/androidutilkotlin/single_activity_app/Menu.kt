/*
 * Shows a flat list of menu items in a Sheet built through MenuBuilder, each item a colored button
 * that dismisses the sheet and then runs its action, followed by a cancel button.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import androidx.annotation.ColorInt
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.mediumSpaceDp

class Menu(val actions: List<Item>) {
    class Item(val title: String, @ColorInt val color: Int = AppStyle.config.contentTintColor, val action: () -> Unit)
}

fun NavigationController.showMenu(menu: Menu) {
    if (menu.actions.size == 0) return
    val sheet = Sheet(this)
    sheet.contentView = MenuBuilder(context, {sheet.dismiss()}) {
        menu.actions.forEach { item ->
            addButton(item.title, color = item.color) {
                item.action()
            }
        }
        // A single item sits directly above cancel; two or more get a gap first.
        if (menu.actions.size >= 2) {
            addSpace(mediumSpaceDp)
        }
        addButton(android.R.string.cancel) {
            dismiss()
        }

    }.contentView
    sheet.show()
}
