@file:JvmName("MenuBuilderKt")

package de.ralrolix.androidutilkotlin.single_activity_app

fun NavigationController.showMenu(builder: MenuBuilder.() -> Unit) {
    val sheet = Sheet(this)
    // Each button calls this lambda to dismiss the sheet before its own action.
    sheet.contentView = MenuBuilder(context, {sheet.dismiss()}, builder).contentView
    sheet.show()
}
