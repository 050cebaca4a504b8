/*
 * Builds the results panel for the location search: a progress bar above a list of found
 * locations, shown only while the controller asks for results to be shown. Bindings mirror the
 * controller's properties into these views, taps on a row go back to the controller, and a
 * location observer hands the user's current location to the list adapter. Call dispose to stop
 * these updates.
 */
package de.velviren.adfckarten.location_search

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.ListView
import de.ralrolix.androidutilkotlin.LocationObservable
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.kotlinbase.Bindings
import de.velviren.adfckarten.App

class SearchViewComponent(
        val context: Context,
        val controller: SearchViewController,
        val onNavigate: (LocationSearch.Location) -> Unit
) {
    private val bindings = Bindings()
    private var locationObserver: LocationObservable.Observer? = null
    private val resultListAdapter: ResultListAdapter
    private val resultListView: ListView
    val view: View

    init {
        val searchRunningView = ProgressBar(
                context, null, android.R.attr.progressBarStyleHorizontal
        ).also {
            it.isIndeterminate = true
        }

        resultListAdapter = ResultListAdapter(context, this, onNavigate).also {
            // Seeded with the last known location so rows can use it before the first observer
            // update arrives.
            it.currentUserLocation = App.shared.locationObservable.location
        }

        resultListView = ListView(context).also {
            it.adapter = resultListAdapter
            // The position indexes the adapter's current results, which the bindings keep in step
            // with the controller's list.
            it.setOnItemClickListener { _, _, position, _ ->
                controller.selectLocation(resultListAdapter.results[position])
            }
        }

        view = ColumnView(context).apply {
            add(searchRunningView, HorizontalAlignment.Fill, 0f)
            add(resultListView, HorizontalAlignment.Fill, 1f)
            setBackgroundColor(Color.WHITE)
        }

        bindings.apply {
            add(controller.showResultsProperty) { show ->
                view.visibility = if (show) View.VISIBLE else View.GONE
            }
            add(controller.searchRunningProperty) { running ->
                if (running) {
                    searchRunningView.visibility = View.VISIBLE
                    searchRunningView.isIndeterminate = true
                } else {
                    // Indeterminate is turned off while hidden; INVISIBLE rather than GONE keeps
                    // the bar's space, so the list does not shift.
                    searchRunningView.isIndeterminate = false
                    searchRunningView.visibility = View.INVISIBLE
                }
            }
            add(controller.resultsProperty) { results ->
                resultListAdapter.results = results
            }
            // The returned observer is kept so dispose can remove it from the observable's list.
            locationObserver = App.shared.locationObservable.bind(60_000L) { currentLocationWithTimestamp ->
                resultListAdapter.currentUserLocation = currentLocationWithTimestamp
                // When visible, the controller's current list is assigned again so the adapter's
                // results setter runs with the new location.
                if (view.visibility == View.GONE) return@bind
                resultListAdapter.results = controller.resultsProperty.value
            }
        }
    }

    /**
     * Call when the component is discarded so the property bindings and the location observer stop
     * updating its views.
     */
    fun dispose() {
        bindings.dispose()
        locationObserver?.let { App.shared.locationObservable.observers.remove(it) }
    }
}
