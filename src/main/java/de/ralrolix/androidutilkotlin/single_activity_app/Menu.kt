package de.ralrolix.androidutilkotlin.single_activity_app

import androidx.annotation.ColorInt
import de.ralrolix.androidutilkotlin.AppStyle

class Menu(val actions: List<Item>) {
    /**
     * The color default is read from AppStyle each time an Item is constructed.
     */
    class Item(val title: String, @ColorInt val color: Int = AppStyle.config.contentTintColor, val action: () -> Unit)
}
