/*
 * Builds the shop's map list: a search field with a cancel button sits above a ListView, and the
 * ListView's sectioned adapter is rebuilt from ShopUtil.mapListSections. A rebuild happens
 * whenever the search text, the sorting property, the purchases or the installed maps change. The
 * inner Controller owns the list, subscribes to ChangePublisher, binds to sorting and runs a
 * repeating main-thread timer that refreshes the distances shown in rows. Progress and
 * product-detail changes only touch the visible row views, without a rebuild. A tap on a row goes
 * to the delegate's onShowDetails, and dispose must be called to stop the timer and drop the
 * subscription and bindings.
 */
package de.velviren.adfckarten.shop

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ListView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.TextSearchIndex
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.RowView
import de.ralrolix.androidutilkotlin.layout.VerticalAlignment
import de.ralrolix.androidutilkotlin.layout.setPaddingDp
import de.ralrolix.androidutilkotlin.layout.wrapped
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.gis.GeoLocations
import de.velviren.adfckarten.App
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.Map
import de.velviren.adfckarten.misc.cancelButton

class MapListViewComponent(
    val context: Context,
    val shopData: ShopData,
    val region: Region? = null,
    val sorting: Property<Sorting>,
    val delegate: Delegate,
) {

    /**
     * Root ColumnView assembled in init, holding the search row on top and the list below it.
     */
    val view: View
    private val controller: Controller


    /**
     * Without this call, the distance timer keeps reposting itself on the main looper and
     * ChangePublisher keeps referencing the subscriber.
     */
    fun dispose() {
        controller.dispose()
    }

    /**
     * Created in init only for its side effect; the TextWatcher it registers on the field keeps it
     * reachable, so no reference is stored.
     */
    private inner class SearchController(val searchTextField: EditText, val cancelButton: View) {
        init {
            searchTextField.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Reads the field's current text rather than s, and every keystroke leads to a
                    // full adapter rebuild.
                    this@SearchController.searchTextField.text.toString().also { text ->
                        controller.handleSearchTextChanged(text)
                        // Clearing the field through the cancel button fires this listener again
                        // with an empty string, which hides the button and restores the unfiltered
                        // list.
                        this@SearchController.cancelButton.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }
            })
        }
    }

    private inner class Controller(val listView: ListView) {

        val changePublisherSubscriber = object : ChangePublisher.Subscriber {
            // Forwarded only to visible rows; see updateProgress for how rows are matched.
            override fun onProgressChanged(map: Map, progress: ChangePublisher.Progress2?) {
                this@Controller.updateProgress(map, progress)
            }

            override fun onProductDetailsChanged() {
                this@Controller.updateStates()
            }

            // Purchases and installed maps change which sections and rows exist, so the whole
            // adapter is rebuilt rather than only visible rows updated.
            override fun onPurchasesChanged() {
                this@Controller.setAdapter()
            }

            override fun onInstalledMapsChanged() {
                this@Controller.setAdapter()
            }

            override fun onInstalledCodeTrackPackagesChanged() {}
        }

        /**
         * Bound to the main looper so that updateDistances touches views on the UI thread.
         */
        val distanceUpdateHandler = Handler(Looper.getMainLooper())

        val bindings = Bindings()
        var searchText = ""

        init {
            ChangePublisher.shared.addSubscriber(changePublisherSubscriber)
            // Starts the self-rescheduling distance refresh loop, which runs until dispose removes
            // its callbacks.
            updateDistancesLater()
            bindings.add(sorting) { _ ->
                setAdapter()
            }
        }

        fun dispose() {
            // Passing null removes every pending callback, which breaks the loop in which
            // updateDistances reposts itself.
            distanceUpdateHandler.removeCallbacksAndMessages(null)
            ChangePublisher.shared.removeSubscriber(changePublisherSubscriber)
            bindings.dispose()
        }

        /**
         * Each section is sorted with the current sorting value and the current location, so the
         * order is a snapshot. A distance-sorted list is not re-sorted when the location moves;
         * only the displayed distances are refreshed by updateDistances.
         */
        fun setAdapter() {
            val searchWords = TextSearchIndex.searchWords(searchText)
            val sections = ShopUtil.mapListSections(context, shopData, region, searchWords).map { section ->
                Section(
                    header = section.header,
                    rows = section.rows.sorted(sorting.value),
                    isUpdateSection = section.isUpdateSection,
                )
            }

            // Receives the controller's bindings, which dispose() releases.
            val dataSource = DataSource(this@MapListViewComponent, bindings, shopData, sections, searchWords)
            val adapter = SectionedListViewAdapter(dataSource)
            listView.adapter = adapter
            // The listener is replaced on every rebuild and captures this dataSource, so tap
            // positions resolve against the sections currently shown.
            listView.setOnItemClickListener { _, _, position, _ ->
                adapter.handlePosition(
                    position,
                    object : SectionedListViewAdapter.PositionHandler<Unit> {

                        override fun header() = Unit
                        override fun footer() = Unit
                        override fun sectionHeader(section: Int) = Unit

                        // The indices come from handlePosition and index directly into
                        // dataSource.sections and their rows.
                        override fun sectionRow(section: Int, row: Int) {
                            delegate.onShowDetails(
                                mapDescription = dataSource.sections[section].rows[row].mapDescription,
                                isUpdateSection = dataSource.sections[section].isUpdateSection,
                            )
                        }

                        override fun sectionFooter(section: Int) = Unit
                    }
                )
            }
        }

        /**
         * Schedules a single run; updateDistances calls this again, giving a refresh every
         * distancesUpdateDelayMillis.
         */
        private fun updateDistancesLater() {
            distanceUpdateHandler.postDelayed(
                { updateDistances() },
                Config.shared.shop.distancesUpdateDelayMillis
            )
        }

        // Refreshes the distances of the visible rows and schedules the next refresh.
        private fun updateDistances() {
            // May be null, and it is handed to the rows unchanged.
            val location = App.shared.locationObservable.location
            // Only the child views currently attached to the ListView are visited, not every
            // adapter item.
            for (i in 0 until listView.childCount) {
                (listView.getChildAt(i) as? MapListRowView)?.updateDistance(location)
            }
            updateDistancesLater()
        }

        fun updateProgress(map: Map, progress: ChangePublisher.Progress2?) {
            // A row takes the progress only if its description has the map's id and that
            // description's version equals the row's mapVersion; other rows are left unchanged.
            for (i in 0 until listView.childCount) {
                (listView.getChildAt(i) as? MapListRowView)
                    ?.takeIf { it.mapDescription.id == map.id && it.mapDescription.version == it.mapVersion }
                    ?.updateProgress(progress)
            }
        }

        fun updateStates() {
            for (i in 0 until listView.childCount) {
                (listView.getChildAt(i) as? MapListRowView)?.updateState()
            }
        }

        /**
         * Rebuilds immediately on every change, with no delay or batching.
         */
        fun handleSearchTextChanged(text: String) {
            searchText = text
            setAdapter()
        }
    }


    interface Delegate {
        fun onPurchase(mapDescription: MapDescription)
        fun onDownload(mapDescription: MapDescription)
        fun onUpdate(mapDescription: MapDescription)
        fun onShow(mapDescription: MapDescription)
        fun onShowDetails(mapDescription: MapDescription, isUpdateSection: Boolean)
    }

    enum class Sorting {
        alphabetically,
        byDistance
    }


    /**
     * isUpdateSection is passed through to onShowDetails when a row of the section is tapped.
     */
    class Section(val header: String?, val rows: List<Row>, val isUpdateSection: Boolean)

    class Row(val mapDescription: MapDescription)

    /**
     * Runs after the view and controller declarations, and it must assign both; the list is added
     * to columnView only after the search row, so it sits below that row.
     */
    init {
        val columnView = ColumnView(context).apply {
            setBackgroundColor(AppStyle.config.contentBackgroundColor)
            val searchRow = RowView(context).apply {
                setBackgroundColor(AppStyle.config.listSectionHeaderBackgroundColor)
                setPaddingDp(
                    AppStyle.config.pageMarginDp,
                    AppStyle.config.smallSpaceDp,
                    AppStyle.config.pageMarginDp,
                    AppStyle.config.smallSpaceDp
                )
                // Given weight 1 so it fills the row width left over by the cancel button, which
                // has weight 0.
                val searchView = AppStyle.searchTextField(context, context.getString(R.string.bikeway), false)
                add(
                    searchView.wrapped(),
                    VerticalAlignment.Center,
                    1F
                )
                val cancelButton = cancelButton(context) {
                    // Emptying the text triggers SearchController's watcher, which rebuilds the
                    // list and hides this button.
                    searchView.setText("")
                }.apply {
                    // Hidden at first, because the search text starts empty.
                    visibility = View.GONE
                }
                add(
                    cancelButton,
                    VerticalAlignment.Center,
                    0F
                )
                SearchController(searchView, cancelButton)
            }
            add(
                searchRow,
                HorizontalAlignment.Fill,
                0F
            )
        }
        controller = Controller(
            ListView(columnView.context),
        )
        columnView.add(controller.listView, HorizontalAlignment.Fill, 1F)
        view = columnView
    }

}

/**
 * Returns a new sorted list and leaves the receiver unchanged.
 */
private fun List<MapListViewComponent.Row>.sorted(sorting: MapListViewComponent.Sorting): List<MapListViewComponent.Row> {
    return this.sortedWith(comparator = comparator(sorting))
}

private fun comparator(sorting: MapListViewComponent.Sorting): Comparator<MapListViewComponent.Row> {
    // Read once per comparator, so every comparison within one sort uses the same position.
    val location = App.shared.locationObservable.location

    return Comparator<MapListViewComponent.Row> { left, right ->
        when (sorting) {
            MapListViewComponent.Sorting.alphabetically -> left.mapDescription.name.compareTo(
                right.mapDescription.name,
                ignoreCase = true
            )

            MapListViewComponent.Sorting.byDistance -> {
                // With no known location, byDistance falls back to the same case-insensitive name
                // order as alphabetically.
                if (location == null) {
                    left.mapDescription.name.compareTo(right.mapDescription.name, ignoreCase = true)
                } else {
                    // Distances are computed anew for each comparison, not cached; a map whose
                    // center is 2 km away sorts before one at 5 km.
                    val distLeft = left.mapDescription.distance(location)
                    val distRight = right.mapDescription.distance(location)
                    // Maps without a center come after all maps with one.
                    nullsLast<Float>().compare(distLeft, distRight)
                }
            }
        }
    }
}

/**
 * Null when the map has no center. Such maps then sort last in byDistance.
 */
private fun MapDescription.distance(location: Location): Float? {
    return center
        ?.let {
            GeoLocations.distance(
                location.latitude,
                location.longitude,
                it.latitude,
                it.longitude,
                0.0,
                0.0
            )
                .toFloat()
        }
}
