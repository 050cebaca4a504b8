/*
 * Shows the app-wide selected location in a toolbar-coloured row and lets the user change or clear
 * it. The row reads and writes App.shared.selectedLocation.selectedLocationOptionProperty. A
 * binding re-renders the label and the clear button whenever that value changes. Tapping the name
 * or the select button presents a SelectLocationView through the navigation controller, while the
 * cancel button writes None back. dispose must be called when the row is discarded so the binding
 * is released.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.setVisibleOrGone
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.pageMarginDp
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Disposable
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R

class LocationSelector(
    val context: Context,
    val navigationController: NavigationController,
) : Disposable {

    val view: View
    private val locationNameView: Button
    private val selectButton: ImageButton
    private val unselectButton: ImageButton
    private val bindings = Bindings()

    init {
        // The name label is itself a button with the same action as selectButton, so tapping the
        // name opens the picker; its empty text is replaced by render.
        locationNameView = AppStyle.textButton(context, text = "") { showSelector() }.apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        }
        selectButton = AppStyle.tintedButton(context, drawableId = R.drawable.select2) { showSelector() }
        unselectButton = AppStyle.tintedButton(context, drawableId = R.drawable.cancel) { unselectLocation() }
        view = RowView(context).apply {
            spacingDp = mediumSpaceDp
            setPaddingDp(pageMarginDp, mediumSpaceDp, pageMarginDp, mediumSpaceDp)
            setBackgroundColor(AppStyle.config.toolbarBgColor)
            add(
                AppStyle.contentTextView(context, "${context.resources.getString(R.string.selected_location)}:"),
                VerticalAlignment.Center, 0f
            )
            // Weight 1 gives the name label all the width left between the fixed caption and the
            // two buttons.
            add(locationNameView, VerticalAlignment.Center, 1f)
            add(selectButton, VerticalAlignment.Center, 0f)
            add(unselectButton, VerticalAlignment.Center, 0f)
        }

        // The binding is held in bindings until dispose, and each change of the shared option
        // re-renders this row.
        bindings.add(App.shared.selectedLocation.selectedLocationOptionProperty) { render(it) }
    }

    override fun dispose() {
        bindings.dispose()
    }

    private fun showSelector() {
        // Only a concrete entry yields a name for the picker to preselect; None and
        // CurrentLocation pass null.
        val selectedEntryName = App.shared.selectedLocation.selectedLocationOptionProperty.value.let { option ->
            when (option) {
                is SelectedLocation.Option.LocationEntry -> option.entry.name
                else -> null
            }
        }
        val selectorView = SelectLocationView(
            context, navigationController,
            selectedLocationName = selectedEntryName
        )
        navigationController.present(selectorView)
    }

    private fun unselectLocation() {
        // Writing the shared property fires the binding, so render then shows the "none selected"
        // text and hides this button.
        App.shared.selectedLocation.selectedLocationOptionProperty.value = SelectedLocation.Option.None
    }

    private fun render(option: SelectedLocation.Option) {
        if (option == SelectedLocation.Option.None) {
            locationNameView.text = context.resources.getString(R.string.none_selected)
            // Gone rather than invisible, so with nothing selected the select button moves up to
            // the row's right edge; every other handled option shows the button again.
            unselectButton.setVisibleOrGone(false)
        }
        else if (option == SelectedLocation.Option.CurrentLocation) {
            locationNameView.text = context.resources.getString(R.string.current_location)
            unselectButton.setVisibleOrGone(true)
        } else if (option is SelectedLocation.Option.LocationEntry) {
            locationNameView.text = option.entry.name
            unselectButton.setVisibleOrGone(true)
        }
    }
}
