/*
 * Adapts a fixed list of Row entries to the sectioned list adapter as one section with no headers
 * or footers.
 */
package de.velviren.adfckarten.code_track_packages

import android.view.View
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter

internal class DataSource(val rows: List<Row>) : SectionedListViewAdapter.DataSource {
    class Row(
        val trackId: String?,
        val createView: () -> View,
        val showDetails: () -> Unit
    )

    override fun numberOfSections() = 1
    override fun sectionHeader(section: Int) = null
    /**
     * Each request calls the row's factory, so a new view is built every time. The adapter methods
     * here never read trackId or showDetails.
     */
    override fun view(section: Int, row: Int) = rows[row].createView()
    override fun sectionFooter(section: Int) = null
    override fun numberOfRows(section: Int) = rows.size
    override fun header() = null
    override fun footer() = null
}
