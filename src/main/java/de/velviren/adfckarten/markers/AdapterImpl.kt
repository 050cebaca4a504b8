/*
 * Serves the shared store's items as list rows. getView reuses convertView only when it is a
 * MarkerListRowView, sets the item first and then the distance, and reads the store live on each
 * call. getItemId returns the position, so ids shift whenever the store's list changes.
 */
package de.velviren.adfckarten.markers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import de.velviren.adfckarten.App

internal class AdapterImpl(
    val context: Context,
    val onShowItem: (UserLocationItem) -> Unit
) :
    BaseAdapter() {
    private val store: UserLocationsStore = UserLocationsStore.shared()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView as? MarkerListRowView)
            ?: MarkerListRowView(context, onShowItem)

        view.item = store.items[position]
        view.updateCurrentLocation(App.shared.locationObservable.location)

        return view
    }

    override fun getItem(position: Int): Any = store.items[position]
    override fun getCount(): Int = store.items.size
    override fun getItemId(position: Int): Long = position.toLong()
}
