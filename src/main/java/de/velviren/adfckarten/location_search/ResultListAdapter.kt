/*
 * Feeds location search results into a list view, showing at most maxRows rows and reusing
 * ResultRowView instances. Setting results redraws the list. When results fill the limit, the last
 * visible row is a "..." placeholder in place of a location.
 */
package de.velviren.adfckarten.location_search

import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import kotlin.math.min

internal class ResultListAdapter(val context: Context, val searchViewComponent: SearchViewComponent,
                                 val onNavigate: (LocationSearch.Location) -> Unit) : BaseAdapter() {

    var results: List<LocationSearch.Location> = emptyList()
        set(value) {
            field = value
            // Without this call, the list would keep showing the previous results.
            notifyDataSetChanged()
        }

    companion object {
        /**
         * For 250 results, getCount returns 100, rows 0 to 98 show locations, and row 99 shows
         * "...".
         */
        const val maxRows = 100
    }

    override fun getCount(): Int {
        return min(results.size, maxRows)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        // Uses the same cutoff as getView.
        return if (position < maxRows - 1) results[position]
            else "..."
    }

    /**
     * Read only in getView, and setting it does not notify the list. A null value gives rows with
     * no distance.
     */
    var currentUserLocation: Location? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = (convertView as? ResultRowView) ?: ResultRowView(context)

        if (position < (maxRows - 1)) {
            val loc = results[position]
            row.setLocation(loc, currentUserLocation) {
                onNavigate(loc)
            }
        } else {
            // Rank 0 and a null user location give a plain name and an empty distance. The
            // callback does nothing.
            row.setLocation(LocationSearch.Location("...", 0f, 0f, 0), null) {
            }
        }

        return row
    }
}
