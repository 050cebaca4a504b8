/*
 * Turns edits of the search field into delayed searches. Each change cancels the pending and
 * running search, and a text of two or more characters schedules a new ScheduledSearch on the main
 * looper after 500 ms. The three properties carry visibility, progress and results to the view.
 * Choosing a result writes its name into the field without starting a search.
 */
package de.velviren.adfckarten.location_search

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.App

class SearchViewController(
    val searchTextField: EditText
) {
    private var scheduledSearch: ScheduledSearch? = null
    private val typingDelayMS = 500L

    var onLocationSelected: (LocationSearch.Location) -> Unit = { _ -> }

    val showResultsProperty = Property(false)
    val searchRunningProperty = Property(false)
    val resultsProperty = Property<List<LocationSearch.Location>>(emptyList())

    private var handleSearchTextChanges = true

    fun handleSearchTextChanged(text: String) {
        if (!handleSearchTextChanges) return
        App.shared.locationSearch.cancelSearching()
        scheduledSearch?.canceled = true
        scheduledSearch = null
        // Reset here because the canceled search no longer clears the flag itself.
        searchRunningProperty.value = false

        if (2 <= text.length) {
            showResultsProperty.value = true
            ScheduledSearch(
                searchText = text,
                runningProperty = searchRunningProperty,
                resultsProperty = resultsProperty
            ).also {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(it, typingDelayMS)
                scheduledSearch = it
            }
        } else {
            showResultsProperty.value = false
            resultsProperty.value = emptyList()
        }
    }

    fun selectLocation(location: LocationSearch.Location) {
        // Cleared while the text is set below, so any handleSearchTextChanged call this causes
        // returns at once.
        handleSearchTextChanges = false
        try {
            searchTextField.setText(location.name)
        } finally {
            handleSearchTextChanges = true
        }
        onLocationSelected(location)
    }
}
