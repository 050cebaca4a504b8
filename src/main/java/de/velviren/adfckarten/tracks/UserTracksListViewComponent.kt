/*
 * Builds a ListView with two sections, a single recorded-track row and the stored user tracks in
 * reverse store order, and keeps it in step with the shared UserTracksStore and the delegate's
 * active-track property. A store list change rebuilds the whole adapter, while a single-item
 * change refreshes only the matching visible row. An active-track change re-runs setup on every
 * visible track row. Clicks and long clicks go through the adapter's position mapping back to the
 * delegate. On attach the list scrolls to the active track's row, and dispose must be called to
 * unregister from the store and release the bindings.
 */
package de.velviren.adfckarten.tracks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ListView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.layout.forEachChild
import de.ralrolix.androidutilkotlin.view.SectionedListViewAdapter
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.velviren.adfckarten.R
import de.velviren.adfckarten.map.ActiveTrackInfo

class UserTracksListViewComponent(
	val context: Context,
	val delegate: Delegate,
) {

	interface Delegate {
		fun activeTrackProperty(): Property<ActiveTrackInfo?>
		fun showUserTrack(item: UserTrackItem)
		fun showRecordedTrackDetails()
		fun showUserTrackDetails(item: UserTrackItem)
		fun showTrack(activeTrackInfo: ActiveTrackInfo?)
		fun finishTrackRecording()
		fun showContextMenuForUserTrackItem(item: UserTrackItem)
		fun showTrackRecorder()
	}

	/**
	 * Fixed snapshot of the sections built by setAdapter; each row carries a view factory, a click
	 * action and an optional track id used to find the active track.
	 */
	private class DataSource(
		val context: Context,
		val sections: List<Section>
	) : SectionedListViewAdapter.DataSource {

		class Row(
			val trackId: String?,
			val createView: () -> View,
			val showDetails: () -> Unit
		)

		class Section(
			val header: String?,
			val rows: List<Row>,
		)

		override fun numberOfSections(): Int =
			sections.size

		override fun numberOfRows(section: Int): Int =
			sections[section].rows.size

		override fun footer(): View? =
			null

		override fun header(): View? =
			null

		override fun sectionFooter(section: Int): View? =
			null

		/**
		 * The header is dropped for a section with no rows, so an empty track list shows no "my
		 * tracks" header.
		 */
		override fun sectionHeader(section: Int): View? =
			if (sections[section].rows.isEmpty()) null else
				sections[section].header?.let { AppStyle.listSectionHeader(context, it) }

		/**
		 * createView builds a new row view on every call.
		 */
		override fun view(section: Int, row: Int): View =
			sections[section].rows[row].createView()
	}

	val userTracksChangeListener: UserTracksStore.ChangeHandler = object : UserTracksStore.ChangeHandler {
		override fun itemsChanged() {
			setAdapter()
		}

		override fun itemChanged(item: UserTrackItem) {
			// Only rows currently attached as children of the list are compared by id and updated.
			listView.forEachChild {
				(it as? UserTrackListRowView)?.let { view ->
					if (view.item.id == item.id) {
						view.item = item
						view.setup(delegate.activeTrackProperty().value)
					}
				}
			}
		}
	}

	val listView = ListView(context)

	private val bindings = Bindings()
	private var adapter: SectionedListViewAdapter? = null
	private var dataSource: DataSource? = null

	init {
		setAdapter()
		// This registration is undone in dispose; without that call the shared store keeps a
		// reference to this component.
		UserTracksStore.shared().observers.add(userTracksChangeListener)
		// The binding lives in bindings, which dispose releases together with the recording row's
		// bindings.
		bindings.add(delegate.activeTrackProperty()) { _ ->
			updateVisibleRows()
		}
		listView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
			override fun onViewAttachedToWindow(v: View) {
				scrollToActiveTrack()
			}

			override fun onViewDetachedFromWindow(v: View) {
			}
		})
	}

	fun dispose() {
		UserTracksStore.shared().observers.remove(userTracksChangeListener)
		bindings.dispose()
	}

	private fun scrollToActiveTrack() {
		activeTrackPosition()?.also {
			// Posting defers the scroll until after the attach callback has returned.
			Handler(Looper.getMainLooper()).post {
				listView.smoothScrollToPosition(it)
			}
		}
	}

	private fun activeTrackPosition(): Int? {
		// Returns null when there is no active track or no adapter has been set yet.
		val id = delegate.activeTrackProperty().value?.id ?: return null
		val dataSource = this.dataSource ?: return null
		val adapter = this.adapter ?: return null
		// Linear scan over flat adapter positions; only section rows compare ids, and the
		// recorded-track row's null id never matches the non-null active id.
		for (pos in 0 until adapter.count) {
			val found = adapter.handlePosition(pos, object : SectionedListViewAdapter.PositionHandler<Boolean> {
				override fun header(): Boolean =
					false

				override fun footer(): Boolean =
					false

				override fun sectionHeader(section: Int): Boolean =
					false

				override fun sectionFooter(section: Int): Boolean =
					false

				override fun sectionRow(section: Int, row: Int): Boolean =
					dataSource.sections[section].rows[row].trackId == id
			})
			if (found) return pos
		}
		return null
	}

	private fun setAdapter() {
		val sections = mutableListOf<DataSource.Section>()

		// -----------------------------------
		// Section "Recorded Track"
		sections.add(
			DataSource.Section(
				context.getString(R.string.recorded_track), listOf(
					DataSource.Row(
						null,
						{
							// Shares the component's bindings, so anything the row registers is
							// released by dispose.
							TrackRecordingRowView(context, bindings) {
								delegate.finishTrackRecording()
							}
						},
						{
							delegate.showRecordedTrackDetails()
						}
					)
				)
			)
		)

		// -----------------------------------
		// Section "My tracks"
		val userTracksStore = UserTracksStore.shared()
		sections.add(
			DataSource.Section(
				context.getString(R.string.my_tracks), userTracksStore.items.reversed().map { item ->
					DataSource.Row(
						userTracksStore.activeTrackId(item),
						{
							UserTrackListRowView(context, item, {
								delegate.showUserTrack(item)
							}, {
								// The second callback clears the shown track by passing null.
								delegate.showTrack(null)
							}).apply {
								setup(delegate.activeTrackProperty().value)
							}
						},
						{
							delegate.showUserTrackDetails(item)
						}
					)
				}
			)
		)

		// -----------------------------------
		// Setup views
		val dataSource = DataSource(context, sections)
		val adapter = SectionedListViewAdapter(dataSource)
		// The click listener below captures this adapter and data source, so clicks resolve
		// against the same snapshot that is shown.
		listView.adapter = adapter
		this.adapter = adapter
		this.dataSource = dataSource
		listView.setOnItemClickListener { _, _, position, _ ->
			adapter.handlePosition(position, object : SectionedListViewAdapter.PositionHandler<Unit> {
				override fun header() {}
				override fun footer() {}
				override fun sectionHeader(section: Int) {}
				override fun sectionFooter(section: Int) {}
				override fun sectionRow(section: Int, row: Int) {
					dataSource.sections[section].rows[row].showDetails()
				}
			})
		}
		// Always returns true, so a long click is consumed even on rows that are not
		// UserTrackListRowView, such as the recorded-track row.
		listView.setOnItemLongClickListener { _, view, _, _ ->
			val itemView = view as? UserTrackListRowView
			itemView?.item?.also {
				delegate.showContextMenuForUserTrackItem(it)
			}
			true
		}
	}

	/**
	 * Re-applies the current active track to each visible track row.
	 */
	private fun updateVisibleRows() {
		listView.forEachChild {
			(it as? UserTrackListRowView)?.setup(delegate.activeTrackProperty().value)
		}
	}
}
