/*
 * Shows the tracks of one installed code track package in a ListView. Until startLoading finishes,
 * the list is built from an empty data source. After that, setAdapter rebuilds the data source and
 * adapter from the BuiltinTracksFolder read from the package's folder. A binding on the delegate's
 * active-track property refreshes the visible rows. Attaching the list to a window, or a finished
 * load, scrolls to the active track's row. Taps and row buttons are forwarded to the Delegate, and
 * dispose releases the binding.
 */
package de.velviren.adfckarten.code_track_packages

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.layout.forEachChild
import de.ralrolix.androidutilkotlin.map
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.appendingPathComponent
import de.velviren.adfckarten.Config
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.tracks.BuiltinTrackListRowView
import de.velviren.adfckarten.tracks.BuiltinTracksFolder
import de.velviren.adfckarten.tracks.TrackRowInfo

class CodeTrackPackageListComponent(
    val context: Context,
    val trackPackage: InstalledCodeTrackPackages.Package,
    val delegate: Delegate
) {
    /**
     * Stored together with dataSource so activeTrackPosition can map list positions back to rows;
     * setAdapter always replaces both at once.
     */
    private var adapter: SectionedListViewAdapter? = null
    private var dataSource: DataSource? = null

    /**
     * Receives show, hide and details actions from the rows and supplies the active track that
     * rows highlight and the list scrolls to.
     */
    interface Delegate {
        fun showBuiltinTrack(item: TrackRowInfo)
        fun showTrack(activeTrackInfo: ActiveTrackInfo?)
        fun showBuiltinTrackDetails(item: TrackRowInfo)
        fun activeTrackProperty(): Property<ActiveTrackInfo?>
    }

    val listView = ListView(context)

    private var tracksFolder: BuiltinTracksFolder? = null
    /**
     * Called only after a successful load, once the adapter has been rebuilt and the scroll has
     * been requested.
     */
    var onLoaded: () -> Unit = {}

    private val bindings = Bindings()


    init {
        // tracksFolder is still null here, so the list starts empty.
        setAdapter()

        // Only re-runs setup on existing row views; the adapter is not rebuilt when the active
        // track changes.
        bindings.add(delegate.activeTrackProperty()) { _ ->
            updateVisibleRows()
        }
        // Scrolls when the list is attached after loading has finished; before loading there are
        // no rows, so no position is found.
        listView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                scrollToActiveTrack()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun dispose() {
        bindings.dispose()
    }

    fun startLoading(): Future<Unit> {
        // The folder read is the same codeTrackPackagesDir/code path that the installer unpacks
        // into.
        return context.showProgress(R.string.loading) { taskProgress ->
            val file = Config.shared.tracks.codeTrackPackagesDir().appendingPathComponent(trackPackage.code)
            BuiltinTracksFolder(context, file, taskProgress)
        }.onSuccess {
            tracksFolder = it
            setAdapter()
            scrollToActiveTrack()
            onLoaded()
        }.map { }
    }

    private fun scrollToActiveTrack() {
        // A null position, meaning no matching row, leaves the scroll position unchanged.
        activeTrackPosition()?.apply {
            // scroll on a later pass of the main loop
            Handler(Looper.getMainLooper()).post { listView.smoothScrollToPosition(this) }
        }
    }

    /**
     * Walks every adapter position and returns the first one whose section row has a trackId equal
     * to the active track's id. Headers and footers never match. Returns null if there is no
     * active track or id, no adapter yet, or no match. Rows are looked up by the row index alone,
     * and the section is ignored.
     */
    private fun activeTrackPosition(): Int? {
        val activeTrack = delegate.activeTrackProperty().value ?: return null
        val trackId = activeTrack.id ?: return null
        val dataSource = this.dataSource ?: return null
        val adapter = this.adapter ?: return null
        val handler = object : SectionedListViewAdapter.PositionHandler<Boolean> {
            override fun header(): Boolean {
                return false
            }

            override fun footer(): Boolean {
                return false
            }

            override fun sectionHeader(section: Int): Boolean {
                return false
            }

            override fun sectionFooter(section: Int): Boolean {
                return false
            }

            override fun sectionRow(section: Int, row: Int): Boolean {
                return dataSource.rows.get(row).trackId == trackId
            }
        }
        for (i in 0 until adapter.count) {
            if (adapter.handlePosition(i, handler)) {
                return i
            }
        }
        return null
    }

    private fun setAdapter() {
        // Maps each track info to a row with its id, a view factory and a details action; a null
        // folder gives an empty list.
        val dataSource = DataSource(tracksFolder?.trackInfos?.map { item ->
            DataSource.Row(
                item.activeTrackId,
                {
                        // Each call builds a new row view, wires show and hide to the delegate,
                        // and marks it against the current active track.
                        val view = BuiltinTrackListRowView(context, item)
                        view.show = { delegate.showBuiltinTrack(item) }
                        view.hide = { delegate.showTrack(null) }
                        view.setup(delegate.activeTrackProperty().value)
                        view
                    },
                {
                        delegate.showBuiltinTrackDetails(item)
                    }
            )
        } ?: listOf())
        val adapter = SectionedListViewAdapter(dataSource)
        listView.adapter = adapter
        this.adapter = adapter
        this.dataSource = dataSource

        // Replaced on every setAdapter call and captures that call's adapter and dataSource. Taps
        // on headers or footers do nothing, and taps on a row open its details.
        listView.setOnItemClickListener { _, _, position, _ ->
            adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Unit> {
                override fun header() {
                }

                override fun footer() {
                }

                override fun sectionHeader(section: Int) {
                }

                override fun sectionFooter(section: Int) {
                }

                override fun sectionRow(section: Int, row: Int) {
                    dataSource.rows.get(row).showDetails()
                }
            })
        }
    }

    private fun updateVisibleRows() {
        // Only children currently in the ListView are updated; rows created later get the active
        // track from the factory in setAdapter.
        listView.forEachChild { view ->
            if (view is BuiltinTrackListRowView) {
                view.setup(delegate.activeTrackProperty().value)
            }
        }
    }
}
