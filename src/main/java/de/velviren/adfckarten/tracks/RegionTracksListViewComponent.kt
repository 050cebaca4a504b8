/*
 * Shows a region's built-in tracks as a sectioned ListView with a suggested section and a
 * signposted section, loaded one after the other behind progress displays. Once both folders have
 * loaded, setAdapter rebuilds a DataSource and adapter pair and stores both, so scroll lookups and
 * clicks use the same section layout. The delegate supplies the active-track property: a change
 * re-runs setup on the visible rows, and the list scrolls to the active row when it is attached or
 * loading finishes. Call dispose to release the property binding.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.os.Handler
import android.os.Looper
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

class RegionTracksListViewComponent(
	val context: Context,
	val mapDescription: MapDescription,
	val delegate: Delegate
) {
	
	val listView: ListView = ListView(context)

	private val bindings = Bindings()
	private var adapter: SectionedListViewAdapter? = null
	private var dataSource: DataSource? = null
	private var suggestedTracksFolder: BuiltinTracksFolder? = null
	private var signpostedTracksFolder: BuiltinTracksFolder? = null

	init {
		// Both folders are still null here, so this installs an adapter with no sections until
		// loading completes.
		setAdapter()

		// Only rows currently on screen are refreshed; rows created later read the current value
		// in their own setup call.
		bindings.add(delegate.activeTrackProperty()) { updateVisibleRows() }

		listView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
			override fun onViewDetachedFromWindow(v: View) {}
			// If nothing has loaded yet, activeTrackPosition returns null and no scroll happens.
			override fun onViewAttachedToWindow(v: View) {
				scrollToActiveTrack()
			}
		})

		// load the suggested tracks first, then the signposted tracks
		context.showProgress(R.string.loading) { taskProgress ->
			BuiltinTracksFolder(context, InstalledMaps.shared().builtInTracksFolder(mapDescription.id), taskProgress)
		}.onSuccess {
			// The folder is only stored here; the list is rebuilt in the later success step, after
			// the signposted folder has loaded.
			suggestedTracksFolder = it
		}.chain { _ ->
			context.showProgress(R.string.loading) { taskProgress2 ->
				BuiltinTracksFolder(context, InstalledMaps.shared().signpostedTracksFolder(mapDescription.id), taskProgress2)
			}
		}.onSuccess {
			signpostedTracksFolder = it
			setAdapter()
			scrollToActiveTrack()
		}
	}

	/**
	 * The attach and item-click listeners stay on listView.
	 */
	fun dispose() {
		bindings.dispose()
	}

	private fun scrollToActiveTrack() {
		val position = activeTrackPosition() ?: return
		// The scroll is posted to the main looper instead of running during the current call.
		Handler(Looper.getMainLooper()).post {
			listView.smoothScrollToPosition(position)
		}
	}

	/**
	 * Scans every flat adapter position and lets the adapter map it to a header, footer or section
	 * row; only section rows are compared, and the first match wins.
	 */
	private fun activeTrackPosition(): Int? {
		// Null when there is no active track or it has no id.
		val trackId = delegate.activeTrackProperty().value?.id ?: return null
		val dataSource = dataSource ?: return null
		
		val adapter = adapter ?: return null
		for (position in 0 until adapter.count) {
			val found = adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Boolean> {
				override fun header() = false

				override fun footer() = false

				override fun sectionHeader(section: Int) = false

				override fun sectionFooter(section: Int) = false

				// The adapter's section and row indices are read from the same dataSource, so they
				// stay in range.
				override fun sectionRow(section: Int, row: Int) = dataSource.sections[section].rows[row].trackId == trackId
			})
			if (found) return position
		}
		return null
	}

	/**
	 * A section is added only for a folder that has loaded, so the first call in init produces
	 * zero sections.
	 */
	private fun setAdapter() {
		val sections = mutableListOf<DataSource.Section>()
		suggestedTracksFolder?.let {
			sections += DataSource.Section(
				context.getString(R.string.suggested_tracks),
				it.trackInfos.map { trackInfo ->
					DataSource.Row(
						trackInfo.activeTrackId,
						createView = {
							BuiltinTrackListRowView(context, trackInfo).apply {
								show = {
									delegate.showBuiltinTrack(trackInfo)
								}
								hide = {
									delegate.showTrack(null)
								}
								// A new row view starts out matching the current active track.
								setup(delegate.activeTrackProperty().value)
							}
						},
						showDetails = {
							delegate.showBuiltinTrackDetails(trackInfo)
						}
					)
				}
			)
		}
		signpostedTracksFolder?.let {
			sections += DataSource.Section(
				context.getString(R.string.signposted_tracks),
				it.trackInfos.map { trackInfo ->
					DataSource.Row(
						trackInfo.activeTrackId,
						createView = {
							BuiltinTrackListRowView(context, trackInfo).apply {
								show = {
									delegate.showBuiltinTrack(trackInfo)
								}
								hide = {
									delegate.showTrack(null)
								}
								setup(delegate.activeTrackProperty().value)
							}
						},
						showDetails = {
							delegate.showBuiltinTrackDetails(trackInfo)
						}
					)
				}
			)
		}
		// Each call replaces both objects. Older click listeners are dropped because
		// setOnItemClickListener below installs a new one.
		val dataSource = DataSource(this, sections)
		val adapter = SectionedListViewAdapter(dataSource)
		listView.adapter = adapter

		listView.setOnItemClickListener { _, _, position, _ ->
			adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Unit> {
				override fun header() {}

				override fun footer() {}

				override fun sectionHeader(section: Int) {}

				override fun sectionFooter(section: Int) {}

				// A tap on the row opens the details; showing or hiding the track goes through the
				// row view's own show and hide closures.
				override fun sectionRow(section: Int, row: Int) {
					dataSource.sections[section].rows[row].showDetails()
				}
			})
		}

		// Stored for activeTrackPosition.
		this.adapter = adapter
		this.dataSource = dataSource
	}

	private fun updateVisibleRows() {
		listView.forEachChild {
			(it as? BuiltinTrackListRowView)?.setup(delegate.activeTrackProperty().value)
		}
	}

	private class DataSource(
		val component: RegionTracksListViewComponent,
		val sections: List<Section>
	) : SectionedListViewAdapter.DataSource {

		class Section(val header: String?, val rows: List<Row>)

		class Row(val trackId: String?, val createView: () -> View, val showDetails: () -> Unit)

		val context: Context = component.context

		override fun header(): View? = null

		override fun footer(): View? = null

		override fun numberOfSections() = sections.size

		override fun numberOfRows(section: Int) = sections[section].rows.size

		override fun sectionHeader(section: Int): View? {
			// A section with no rows, or with a null header, gets no header view.
			return if (sections[section].rows.isEmpty()) null else sections[section].header?.let {
				AppStyle.listSectionHeader(context, it)
			}
		}

		override fun sectionFooter(section: Int): View? = null

		/**
		 * A new row view is built each time the adapter requests one.
		 */
		override fun view(section: Int, row: Int): View = sections[section].rows[row].createView()
	}

	/**
	 * Implemented by the owner to provide the active-track state and handle show, hide and details
	 * actions.
	 */
	interface Delegate {
		fun activeTrackProperty(): Property<ActiveTrackInfo?>
		fun showTrack(activeTrackInfo: ActiveTrackInfo?)
		fun showBuiltinTrack(item: TrackRowInfo)
		fun showBuiltinTrackDetails(item: TrackRowInfo)
	}
}
