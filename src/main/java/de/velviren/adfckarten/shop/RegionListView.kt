/*
 * Shows the regions of a ShopData as a scrolling list, sorted case-insensitively by name. A tap
 * passes the region to the onRegionSelected callback. The adapter and the click listener both
 * index the same sorted regions list by position.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

import java.util.Locale

class RegionListView(context: Context, val shopData: ShopData) : ListView(context) {

    /**
     * Does nothing until a caller assigns a handler.
     */
    var onRegionSelected: (Region) -> Unit = { _ -> }
    /**
     * Lowercasing with the default locale makes the order independent of letter case.
     */
    val regions = shopData.regions.sortedBy { it.name.lowercase(Locale.getDefault()) }

    init {
        adapter = Adapter()
        onItemClickListener = OnItemClickListener { _, _, position, _ -> showRegion(regions[position]) }
    }

    private fun showRegion(region: Region) {
        onRegionSelected(region)
    }

    private inner class Adapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row if it is a RegionRowView; otherwise it creates a new one.
            val rowView = convertView as? RegionRowView ?: RegionRowView(context)
            rowView.setRegion(regions[position])
            return rowView
        }

        override fun getItem(position: Int): Any {
            return regions[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount() = regions.size
    }

}
