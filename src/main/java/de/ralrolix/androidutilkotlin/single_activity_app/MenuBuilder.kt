/*
 * Assembles a vertical menu inside a ColumnView through a builder lambda that runs during
 * construction, so contentView is complete once the constructor returns. Every button's tap first
 * calls the supplied dismiss callback and then the caller's action. A flag tracks whether the
 * previous element was a button, so horizontal lines appear only between adjacent buttons.
 * showMenu wires the result into a Sheet whose dismiss is the callback.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.content.Context
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.view.RowButton

class MenuBuilder(val context: Context, val dismiss: () -> Unit, init: MenuBuilder.() -> Unit) {
    private val _contentView = ColumnView(context)
    val contentView: View = _contentView

    /**
     * Set by addButton and cleared by titles, sections and spaces; e.g. button A, button B, space,
     * button C yields one line, between A and B.
     */
    private var needsHLineBeforeButton = false
    /**
     * Both flags are declared above init so their defaults are set before the builder lambda runs;
     * moved below, they would overwrite what the lambda set.
     */
    var showHLinesBetweenButtons = true

    init {
        _contentView.setPaddingDp(0f, mediumSpaceDp, 0f, mediumSpaceDp)
        init()
    }

    fun addTitle(title: String) {
        _contentView.add(AppStyle.titleTextView(context, title).withLRPadding(), HorizontalAlignment.Left)
        needsHLineBeforeButton = false
    }

    fun addTitle(@StringRes resId: Int) {
        addTitle(context.getString(resId))
    }

    fun addButton(
        title: String,
        @DrawableRes iconResId: Int? = null,
        @ColorInt color: Int = AppStyle.config.contentTextColor,
        action: (RowButton) -> Unit
    ) {
        if (showHLinesBetweenButtons && needsHLineBeforeButton) {
            _contentView.addHLine()
        }
        val button = RowButton(context) {
            this.iconResId = iconResId
            this.iconOnRight = true
            this.text = title
            this.color = color
            // Dismissal happens before the caller's action, which receives the tapped RowButton.
            this.action = {
                dismiss()
                action(it)
            }
        }
        _contentView.add(button, HorizontalAlignment.Fill)
        needsHLineBeforeButton = true
    }

    fun addButton(
        @StringRes titleResId: Int,
        @DrawableRes iconResId: Int? = null,
        @ColorInt color: Int = AppStyle.config.contentTextColor,
        action: (RowButton) -> Unit
    ) {
        addButton(context.getString(titleResId), iconResId, color, action)
    }

    fun addCancelButton() = addButton(android.R.string.cancel) {}

    fun addSpace(heightDp: Float) {
        _contentView.addSpace(heightDp)
        needsHLineBeforeButton = false
    }

    fun addSection(title: String) {
        _contentView.add(AppStyle.subtitleTextView(context, title).withLRPadding(), HorizontalAlignment.Left)
        needsHLineBeforeButton = false
    }

    fun addSection(@StringRes titleResId: Int) {
        addSection(context.getString(titleResId))
    }
}

fun NavigationController.showMenu(builder: MenuBuilder.() -> Unit) {
    val sheet = Sheet(this)
    sheet.contentView = MenuBuilder(context, {sheet.dismiss()}, builder).contentView
    sheet.show()
}
