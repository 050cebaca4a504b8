/*
 * Flattens a sectioned data source into the single run of positions that a ListView expects. setup
 * walks every section once and records where each one starts and ends, counting an optional list
 * header, each section's header, rows and footer, and an optional list footer. handlePosition maps
 * a flat position back to one of those kinds and dispatches it to a PositionHandler, and getView
 * uses this mapping to fetch views.
 */
package de.ralrolix.androidutilkotlin.view

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SectionedListViewAdapter(var dataSource: DataSource) : BaseAdapter() {
    private var rowCount: Int = 0
    private var sectionStartPositions: List<Int> = listOf()
    private var sectionEndPositions: List<Int> = listOf()
    private var sectionHeaders: List<View?> = listOf()
    private var sectionFooters: List<View?> = listOf()
    private var headerView: View? = null
    private var footerView: View? = null

    init { setup() }

    private val getViewPositionHandler = GetViewPositionHandler()

    private fun setup() {
        headerView = dataSource.header()
        footerView = dataSource.footer()
        val starts = mutableListOf<Int>()
        val ends = mutableListOf<Int>()
        val sHeaders = mutableListOf<View?>()
        val sFooters = mutableListOf<View?>()
        // Example: a list header, section 0 with a header and 2 rows, section 1 with 1 row and a
        // footer, and a list footer give starts 1 and 4, ends 3 and 5, and a rowCount of 7.
        var p = if (headerView != null) 1 else 0
        for (s in 0 until dataSource.numberOfSections()) {
            starts.add(p)
            val h = dataSource.sectionHeader(s)
            if (h != null) { p++ }
            sHeaders.add(h)
            p += dataSource.numberOfRows(s)
            val f = dataSource.sectionFooter(s)
            if (f != null) { p++ }
            sFooters.add(f)
            ends.add(p - 1)
        }
        sectionStartPositions = starts
        sectionEndPositions = ends
        sectionHeaders = sHeaders
        sectionFooters = sFooters
        rowCount = if (footerView != null) p + 1 else p
    }

    /**
     * Call this after dataSource or its counts change. handlePosition rereads numberOfRows and
     * must see the same counts that setup used.
     */
    override fun notifyDataSetChanged() {
        setup()
        super.notifyDataSetChanged()
    }

    private inner class GetViewPositionHandler : PositionHandler<View> {
        /**
         * The !! calls hold because header and footer are reached only when those views exist.
         * sectionHeader is reached only when p becomes -1 after a header was subtracted, and
         * sectionFooter only past the last row, which the section's end allows only when a footer
         * exists.
         */
        override fun header(): View = headerView!!
        override fun footer(): View = footerView!!
        override fun sectionHeader(section: Int): View = sectionHeaders[section]!!
        override fun sectionFooter(section: Int): View = sectionFooters[section]!!
        override fun sectionRow(section: Int, row: Int): View = dataSource.view(section, row)
    }

    interface PositionHandler<T> {
        fun header(): T
        fun footer(): T
        fun sectionHeader(section: Int): T
        fun sectionFooter(section: Int): T
        fun sectionRow(section: Int, row: Int): T
    }

    fun <T> handlePosition(position: Int, positionHandler: PositionHandler<T>): T {
        when {
            headerView != null && position == 0 -> return positionHandler.header()
            footerView != null && position == rowCount - 1 -> return  positionHandler.footer()
            else -> {
                var s = 0
                // Finds the first section whose end is not before position, skipping empty
                // sections, whose end lies below their start. In the example, position 5 passes
                // section 0 (end 3) and gives p = 1, and since section 1 has one row, it returns
                // that section's footer.
                while (position > sectionEndPositions[s]) { s++ }
                val header = sectionHeaders[s]
                var p = position - sectionStartPositions[s]
                if (header != null) {
                    p--
                }
                when {
                    p == -1 -> return positionHandler.sectionHeader(s)
                    p >= dataSource.numberOfRows(s) -> return positionHandler.sectionFooter(s)
                    else -> return positionHandler.sectionRow(s, p)
                }
            }
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = rowCount
    override fun getItem(position: Int): Any = position
    /**
     * convertView is never reused: each call returns a view from the data source or a cached
     * header or footer.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = handlePosition(position, getViewPositionHandler)

    interface DataSource {
        fun numberOfSections(): Int
        fun numberOfRows(section: Int): Int
        fun sectionHeader(section: Int): View?
        fun sectionFooter(section: Int): View?
        fun view(section: Int, row: Int): View
        fun header(): View?
        fun footer(): View?
    }
}
