/*
 * Shows the built-in tracks of the selected map as a sectioned ListView with two sections,
 * suggested and signposted, and each section falls back to one centered placeholder row while its
 * folder is not loaded. When the selected map changes, the suggested folder is loaded and then the
 * signposted folder, each behind a progress indicator. After the second load the adapter is
 * rebuilt and the list scrolls to the row of the active track. Clearing the map clears both
 * folders and rebuilds the list. Active-track changes only re-run setup on visible rows, row taps
 * go to the delegate's details callback, and dispose releases the property bindings.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ListView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.chain
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.forEachChild
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.map.InstalledMaps
import de.velviren.adfckarten.shop.MapDescription

class BuiltinTracksListViewComponent(val context: Context, val delegate: Delegate) {
    /**
     * Supplies the two observed properties and receives the show, hide and details actions
     * triggered from rows.
     */
    interface Delegate {
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
        fun selectedMapProperty(): Property<MapDescription?>
        fun showBuiltinTrack(item: TrackRowInfo)
        fun showBuiltinTrackDetails(item: TrackRowInfo)
        fun showTrack(activeTrackInfo: ActiveTrackInfo?)
    }

    class DataSource(val context: Context, val sections: List<Section>) : SectionedListViewAdapter.DataSource {
        class Section(val header: String?, val rows: List<Row>)
        /**
         * A null trackId marks a placeholder row, which can never match the active track;
         * createView is invoked anew on every view request, with no reuse.
         */
        class Row(val trackId: String?, val createView:() -> View, val showDetails:() -> Unit)

        override fun numberOfSections(): Int = sections.size

        override fun numberOfRows(section: Int): Int = sections[section].rows.count()

        override fun header(): View? = null
        override fun footer(): View? = null
        /**
         * A section whose folder has zero tracks gets an empty rows list and so shows no header at
         * all; the placeholder sections always have one row and keep theirs.
         */
        override fun sectionHeader(section: Int): View? = if (sections[section].rows.isEmpty()) null else sections[section].header?.let { AppStyle.listSectionHeader(context, it) }
        override fun sectionFooter(section: Int): View? = null
        override fun view(section: Int, row: Int): View = sections[section].rows[row].createView()
    }

    /**
     * Set only by the map-loading chain in init or cleared when the map becomes null; setAdapter
     * reads both to decide between track rows and placeholders.
     */
    internal var suggestedTracksFolder: BuiltinTracksFolder? = null
    internal var signpostedTracksFolder: BuiltinTracksFolder? = null

    val listView = ListView(context)
    private var adapter: SectionedListViewAdapter? = null
    private var dataSource: DataSource? = null
    private val bindings = Bindings()

    fun dispose() {
        bindings.dispose()
    }

    init {
        setAdapter()

        // Only on-screen rows need refreshing here, because rows created later call setup with the
        // current active track inside createView.
        bindings.add(delegate.activeTrackProperty(), { updateVisibleRows() })
        bindings.add(delegate.selectedMapProperty(), {mapInfo ->
            mapInfo?.let {
                // The two loads run one after the other through chain. Until the second succeeds,
                // suggestedTracksFolder already holds the new map's folder while the list still
                // shows the previous adapter.
                context.showProgress(R.string.loading, { taskProgress ->
                    val folderUrl = InstalledMaps.shared().builtInTracksFolder(mapInfo.id)
                    BuiltinTracksFolder(context, folderUrl, taskProgress)
                }).onSuccess { suggestedTracksFolder = it }
                    .chain {
                        context.showProgress(R.string.loading, { taskProgress ->
                            val folderUrl = InstalledMaps.shared().signpostedTracksFolder(mapInfo.id)
                            BuiltinTracksFolder(context, folderUrl, taskProgress)
                        })
                    }.onSuccess {
                        signpostedTracksFolder = it
                        setAdapter()
                        scrollToActiveTrack()
                    }
            } ?: run {
                suggestedTracksFolder = null
                signpostedTracksFolder = null
                setAdapter()
            }
        })

        // Besides the scroll after a map load, the list also scrolls to the active track every
        // time it is attached to a window.
        listView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                scrollToActiveTrack()
            }

            override fun onViewDetachedFromWindow(v: View) {

            }
        })
    }

    internal fun scrollToActiveTrack() {
        activeTrackPosition()?.let {
            // Posted to the main looper so the scroll runs as a later message rather than inside
            // the current call, for example right after setAdapter swapped the adapter.
            Handler(Looper.getMainLooper()).post {
                listView.smoothScrollToPosition(it)
            }
        }
    }

    /**
     * Walks every flat adapter position and lets the adapter map it to header, footer, section
     * header/footer or row, returning the first row whose trackId equals the active id. Yields
     * null when there is no active track, no adapter has been built yet or no row matches.
     */
    private fun activeTrackPosition(): Int? = delegate.activeTrackProperty().value?.id?.let { activeTrackId ->
        dataSource?.let { dataSource ->
            adapter?.let { adapter ->
                for (position in 0 until adapter.count)
                    if (adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Boolean> {
                            override fun header() = false
                            override fun footer() = false
                            override fun sectionHeader(section: Int) = false
                            override fun sectionFooter(section: Int) = false
                            override fun sectionRow(section: Int, row : Int) : Boolean = dataSource.sections[section].rows[row].trackId == activeTrackId
                        }))
                    return position

                null
            }
        }
    }

    /**
     * Rebuilds both sections from the current folders and replaces the list's adapter, data source
     * and click listener; callers that want the active track in view call scrollToActiveTrack
     * afterwards, as the map loader does.
     */
    internal fun setAdapter() {
        val sections = arrayListOf<DataSource.Section>()

        context.getString(R.string.suggested_tracks).let { sectionHeader ->
            suggestedTracksFolder?.let { suggestedTracksFolder ->
                sections.add(
                    DataSource.Section(
                        sectionHeader,
                        suggestedTracksFolder.trackInfos.map { suggestedTrack ->
                            DataSource.Row(suggestedTrack.activeTrackId,
                                { BuiltinTrackListRowView(context, suggestedTrack).apply {
                                    // Showing a row displays its built-in track through the
                                    // delegate, while hiding clears the shown track by passing
                                    // null.
                                    show = { this@BuiltinTracksListViewComponent.delegate.showBuiltinTrack(suggestedTrack) }
                                    hide = { this@BuiltinTracksListViewComponent.delegate.showTrack(null) }
                                    // Initialises the new row view with the active track at
                                    // creation time, so rows scrolled into view later match the
                                    // current state.
                                    setup(this@BuiltinTracksListViewComponent.delegate.activeTrackProperty().value)
                                } },
                                { this@BuiltinTracksListViewComponent.delegate.showBuiltinTrackDetails(suggestedTrack) })
                        }
                    ))
            } ?: run {
                // Placeholder row with a null id and an empty details action, so tapping it does
                // nothing.
                sections.add(
                    DataSource.Section(
                        sectionHeader,
                        listOf(DataSource.Row(null,
                                {
                                    AppStyle.contentTextView(context, context.getString(R.string.no_region_selected))
                                        .apply { gravity = Gravity.CENTER }
                                },
                                { })
                        )
                    ))
            }
        }

        // Same structure as the suggested section, built from the signposted folder.
        context.getString(R.string.signposted_tracks).let { sectionHeader ->
            signpostedTracksFolder?.let { signpostedTracksFolder ->
                sections.add(
                    DataSource.Section(
                        sectionHeader,
                        signpostedTracksFolder.trackInfos.map { signpostedTrack ->
                            DataSource.Row(signpostedTrack.activeTrackId,
                                { BuiltinTrackListRowView(context, signpostedTrack).apply {
                                    show = { this@BuiltinTracksListViewComponent.delegate.showBuiltinTrack(signpostedTrack) }
                                    hide = { this@BuiltinTracksListViewComponent.delegate.showTrack(null) }
                                    setup(this@BuiltinTracksListViewComponent.delegate.activeTrackProperty().value)
                                } },
                                { this@BuiltinTracksListViewComponent.delegate.showBuiltinTrackDetails(signpostedTrack) })
                        }
                    ))
            } ?: run {
                sections.add(
                    DataSource.Section(
                        sectionHeader,
                        listOf(DataSource.Row(null,
                                {
                                    AppStyle.contentTextView(context, context.getString(R.string.no_region_selected))
                                        .apply { gravity = Gravity.CENTER }
                                },
                                { })
                        )
                    ))
            }
        }

        // Adapter and data source are stored together so activeTrackPosition indexes the same
        // sections the adapter displays.
        DataSource(context, sections).let {
            val adapter = SectionedListViewAdapter(it)
            listView.adapter = adapter
            this.adapter = adapter
            dataSource = it

            // The listener captures this rebuild's adapter and data source; every setAdapter call
            // installs a new one, so taps always resolve against the sections currently shown.
            listView.setOnItemClickListener { _, _, position, _ ->
                adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Unit> {
                    override fun header() {}
                    override fun footer() {}
                    override fun sectionHeader(section: Int) {}
                    override fun sectionFooter(section: Int) {}
                    override fun sectionRow(section: Int, row: Int) {
                        it.sections[section].rows[row].showDetails()
                    }
                })
            }
        }
    }

    /**
     * Re-runs setup with the active track on each visible child of either row type; other children
     * such as headers and placeholders are skipped by the safe casts.
     */
    private fun updateVisibleRows() {
        listView.forEachChild {
            (it as? UserTrackListRowView)?.setup(delegate.activeTrackProperty().value)
            (it as? BuiltinTrackListRowView)?.setup(delegate.activeTrackProperty().value)
        }
    }
}
