/*
 * Shows one level of a tour-suggestion directory tree by reading that level's info.json and
 * showing it as a collection. The JSON is fetched and parsed in a background future while a
 * loading view is shown; success builds a CollectionViewComponent and failure shows an error view
 * with retry. The component's callbacks send choices back here: a sub-collection pushes a new
 * instance of this controller one directory deeper, and a tour pushes a detail page. The location
 * selector is shared with every component this page builds and is disposed when the page
 * disappears.
 */
package de.velviren.adfckarten.tour_suggestions

import android.net.TrafficStats
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.view.RecoverableErrorView
import de.ralrolix.kotlinutil.appendingPathComponent
import de.ralrolix.kotlinutil.toJSONObject
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestion
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestionCollection
import de.velviren.adfckarten.base.tour_suggestions.TourSuggestionCollectionItem
import java.net.URL

class TourSuggestionCollectionViewController(navigationController: NavigationController, val url: URL, val path: String) :
    AppPageViewController(navigationController, "tour_suggestion_collection", path) {

    /**
     * Created once per controller, so a retry after an error hands the same selector to the new
     * component.
     */
    private val locationSelector = LocationSelector(context, navigationController)

    init {
        navigationBar.setTitle(R.string.tour_suggestions)
        // Loading starts as soon as the controller is constructed.
        load()
    }

    override fun didDisappear() {
        super.didDisappear()
        locationSelector.dispose()
    }

    private fun load() {
        setLoadingContentView(R.string.loading)
        loadCollection().onSuccess { collection ->
            val component = CollectionViewComponent(context, collection, url, locationSelector)
            // Function references let the component hand the user's choice back to this
            // controller, which owns navigation.
            component.showCollection = ::showCollection
            component.showTour = ::showTour
            setContentView(component.view)
        }.onFailure {
            // The retry closure runs load again, which resets to the loading view and builds a
            // fresh component on success.
            setContentView(RecoverableErrorView(context, R.string.error_while_loading) { load() })
        }
    }

    private fun loadCollection(): Future<TourSuggestionCollection> {
        return Future.async {
            TrafficStats.setThreadStatsTag(0x2A)
            // Reads the whole file synchronously on the worker, decodes it as UTF-8 and parses it;
            // any exception fails the future and leads to the error view.
            TourSuggestionCollection(url.appendingPathComponent("info.json").readBytes().toString(Charsets.UTF_8).toJSONObject())
        }
    }

    private fun showCollection(item: TourSuggestionCollectionItem) {
        // URL and path both grow by the item's dirname, e.g. path "a" and dirname "b" give "a/b"
        // and a URL ending in /b.
        val collectionViewController = TourSuggestionCollectionViewController(navigationController, url.appendingPathComponent(item.dirname), "$path/${item.dirname}")
        navigationController.pushViewControllerAnimated(collectionViewController)
    }

    private fun showTour(tour: TourSuggestion) {
        // This level's URL becomes the tour's base, so the tour's files are resolved inside the
        // current collection directory.
        val tourViewController = TourSuggestionViewController(navigationController, tour, url)
        navigationController.pushViewControllerAnimated(tourViewController)
    }
}
