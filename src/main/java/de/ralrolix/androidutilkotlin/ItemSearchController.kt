/*
 * Builds a search field, a clear button and a result list, and runs a search supplied by the
 * delegate once the user pauses typing. Each text change cancels the pending ScheduledSearch and
 * posts a new one on the main looper after 500 ms. Only a search whose flag is still clear may
 * store its results, and storing them refreshes the list adapter. The delegate also draws each row
 * and receives the item the user taps.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView

class ItemSearchController<T>(val context: Context, val delegate: Delegate<T>) {

    interface Delegate<T> {
        fun search(text: String, completion: (List<T>) -> Unit): Cancelable
        fun handleItemSelected(item: T)
        fun getResultView(item: T, convertView: View?): View
    }

    /**
     * Runnable posted for each text change. The canceled flag is checked before starting and again
     * when the completion arrives, so a newer text change drops the result of an older search even
     * if that search was already running.
     */
    inner class ScheduledSearch(val searchText: String) : Runnable {
        var canceled: Boolean = false
        override fun run() {
            if (canceled) {
                return
            }
            delegate.search(searchText) { result ->
                if (!canceled) {
                    searchResultEntries = result
                }
            }
        }
    }

    val searchTextField = AppStyle.searchTextField(context, "", true)
    val cancelButton = AppStyle.tintedButton(context, R.drawable.cancel) { cancel() }
    /**
     * The initializer writes the field directly, so the adapter declared below need not exist yet.
     * Later assignments go through the setter and redraw the list.
     */
    private var searchResultEntries: List<T> = listOf()
        set(value) {
            field = value
            resultsViewAdapter.notifyDataSetChanged()
        }
    private val resultsViewAdapter = Adapter()
    val resultsView =
        ListView(context).apply {
            adapter = resultsViewAdapter
            // The index is an adapter position, which matches searchResultEntries because getCount
            // and getView read the same list.
            setOnItemClickListener { _, _, index, _ ->
                delegate.handleItemSelected(searchResultEntries[index])
            }
        }
    private var scheduledSearch: ScheduledSearch? = null
    /**
     * While false, text changes still toggle the cancel button but start no search.
     */
    private var handleSearchTextChanges = true
    private val typingDelayMS = 500L

    init {
        cancelButton.visibility = View.GONE
        searchTextField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val newSearchText = searchTextField.text.toString()
                handleSearchTextChanged(newSearchText)
                // The clear button is shown only while there is text to clear.
                cancelButton.visibility = if (newSearchText.isNotEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    private fun handleSearchTextChanged(text: String) {
        if (!handleSearchTextChanges) {
            return
        }
        // The pending runnable is flagged instead of being removed from the Handler, so it still
        // fires and returns early. For example, typing "a" and then "ab" within 500 ms posts two
        // runnables, and only the one for "ab" calls the delegate.
        scheduledSearch?.canceled = true
        scheduledSearch = null
        if (text.isNotEmpty()) {
            val search = ScheduledSearch(text)
            Handler(Looper.getMainLooper()).postDelayed(search, typingDelayMS)
            scheduledSearch = search
        } else {
            // Empty text clears the list at once without calling the delegate.
            searchResultEntries = listOf()
        }
    }

    private fun cancel() {
        scheduledSearch?.canceled = true
        scheduledSearch = null
        // setText triggers onTextChanged, which hides the clear button and empties the results
        // through handleSearchTextChanged.
        searchTextField.setText("")
        searchTextField.clearFocus()
        searchTextField.hideKeyboard()
    }

    /**
     * Reads searchResultEntries on every call and uses positions as item ids.
     */
    private inner class Adapter : android.widget.BaseAdapter() {
        override fun getCount() = searchResultEntries.size

        override fun getItem(position: Int) = searchResultEntries[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = searchResultEntries[position]
            return delegate.getResultView(item, convertView)
        }
    }
}
