/*
 * Runs one delayed location search with the user's location and writes its running state and
 * results into the given properties, writing nothing once canceled is set.
 */
package de.velviren.adfckarten.location_search

import de.ralrolix.androidutilkotlin.finally
import de.ralrolix.androidutilkotlin.onFailure
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App

class ScheduledSearch(
	val searchText: String,
	val runningProperty: Property<Boolean>,
	val resultsProperty: Property<List<LocationSearch.Location>>,
) : Runnable {
	var canceled = false
	
	override fun run() {
		if (canceled) return
		runningProperty.value = true
		
		App.shared.locationSearch
			.search(searchText, App.shared.locationObservable.location)
			.onSuccess { results ->
				if (!canceled) resultsProperty.value = results
			}
			.onFailure {
				if (!canceled) {
					// Results of an earlier search are not left on screen as if they were current.
					resultsProperty.value = emptyList()
				}
			}
			.finally {
				// Left alone when canceled, since the canceling controller already cleared this
				// flag and a newer search may own it.
				if (!canceled) {
					runningProperty.value = false
				}
			}
	}
}
