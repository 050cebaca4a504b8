/*
 * Shows a full-screen picker where the user chooses either the device's current position or a
 * searched place as the selected location. The choice is written into the app-wide
 * selected-location option property, and the screen then dismisses itself through the navigation
 * controller. The init block wraps an inner delegate in an item search controller, prefills its
 * text field with the passed name, and stacks a cancel button, title, current-location button,
 * search row and results list in one column. The delegate runs each query, builds the result rows
 * and handles a tap on a row. Both selection paths set the property before dismissing.
 */
package de.velviren.adfckarten.tour_suggestions

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Cancelable
import de.ralrolix.androidutilkotlin.ItemSearchController
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.LayoutParamConstants
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.px
import de.ralrolix.androidutilkotlin.layout.withLRPadding
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.App
import de.velviren.adfckarten.R
import de.velviren.adfckarten.location_search.LocationSearch
import de.velviren.adfckarten.misc.AppViews

class SelectLocationView(context: Context, val navigationController: NavigationController, val selectedLocationName: String?) :
    FrameLayout(context) {
    /**
     * Adapter that the search controller calls for querying, row rendering and selection; being an
     * inner class, it reaches this view's context and navigation controller.
     */
    inner class ItemSearchControllerDelegate : ItemSearchController.Delegate<LocationSearch.Location> {
        override fun search(text: String, completion: (List<LocationSearch.Location>) -> Unit): Cancelable {
            // Each query also passes the current device location; on success the completion gets
            // at most 100 entries, and on failure it gets an empty list, so an error shows no
            // results.
            App.shared.locationSearch.search(text, App.shared.locationObservable.location)
                .onSuccess {
                    // Only the first 100 results are shown
                    completion(it.take(100))
                }.onFailure {
                    completion(emptyList())
                }

            return Cancelable()
        }

        /**
         * Stores the tapped entry as the selection option first, then closes this screen.
         */
        override fun handleItemSelected(item: LocationSearch.Location) {
            App.shared.selectedLocation.selectedLocationOptionProperty.value = SelectedLocation.Option.LocationEntry(item)
            navigationController.dismiss(this@SelectLocationView)
        }

        override fun getResultView(item: LocationSearch.Location, convertView: View?): View {
            // A recycled view is reused only when it is already a ResultRowView; null or any other
            // view type gets a new row.
            val resultRow = (convertView as? ResultRowView) ?: ResultRowView(context)
            // The row is filled anew on every call with the entry and the current device location,
            // so a reused row carries this item's data.
            resultRow.setLocation(item, App.shared.locationObservable.location)
            return resultRow
        }
    }

    init {
        val delegate = ItemSearchControllerDelegate()
        val itemSearchController = ItemSearchController(context, delegate)
        // With no prefilled name, the hint is what the empty field shows.
        itemSearchController.searchTextField.hint = context.resources.getString(R.string.location_name)
        // A previously selected name is put back into the field so the user can refine it; null
        // leaves the field empty.
        if (selectedLocationName != null) {
            itemSearchController.searchTextField.setText(selectedLocationName)
        }

        setBackgroundColor(AppStyle.config.contentBackgroundColor)
        val column = ColumnView(context).apply {
            spacingDp = mediumSpaceDp
            add(
                AppStyle.textButton(context, android.R.string.cancel) { navigationController.dismiss(this@SelectLocationView) }.withLRPadding(),
                HorizontalAlignment.Right
            )
            add(AppStyle.titleTextView(context, R.string.select_location).withLRPadding(), HorizontalAlignment.Center)
            add(AppViews.sectionHeaderView(context, R.string.current_location), HorizontalAlignment.Fill)
            add(AppStyle.textButton(context, R.string.current_location) { actionSelectCurrentLocation() }, HorizontalAlignment.Center)
            add(AppViews.sectionHeaderView(context, R.string.search_locations), HorizontalAlignment.Fill)
            add(RowView(context).apply {
                spacingDp = mediumSpaceDp
                // Weight 1.0 lets the text field take all width left beside the cancel button.
                add(itemSearchController.searchTextField.wrapped(), VerticalAlignment.Center, 1.0f)
                add(itemSearchController.cancelButton, VerticalAlignment.Center)
                // Keeps the search row at least as tall as the app's toolbar.
                minimumHeight = context.px(AppStyle.config.toolbarHeightDp)
            }.withLRPadding(), HorizontalAlignment.Fill)
            // Weight 1.0 gives the results list the vertical space left after the fixed rows above
            // it.
            add(itemSearchController.resultsView, HorizontalAlignment.Fill, 1.0f)
        }
        addView(column, LayoutParamConstants.fillFill)
    }

    /**
     * Selects the device position rather than a fixed entry, so the coordinates can follow later
     * location updates.
     */
    private fun actionSelectCurrentLocation() {
        App.shared.selectedLocation.selectedLocationOptionProperty.value = SelectedLocation.Option.CurrentLocation
        navigationController.dismiss(this)
    }
}
