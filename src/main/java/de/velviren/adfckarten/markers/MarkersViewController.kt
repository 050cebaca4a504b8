/*
 * Shows the stored markers in a list page, keeps the visible rows in step with the shared store
 * and the current location, and hands showing and creating markers to the delegate. Tapping a row
 * loads the full marker behind a progress indicator and then pushes a detail page whose onShow
 * forwards to the delegate. A long press offers deletion after a confirmation. The store observer
 * is registered during construction and removed in didDisappear together with the location
 * observer, so rows stop refreshing once the page has disappeared.
 */
package de.velviren.adfckarten.markers

import android.app.AlertDialog
import android.location.Location
import android.widget.ListView
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.confirm
import de.ralrolix.androidutilkotlin.onSuccess
import de.ralrolix.androidutilkotlin.showProgress
import de.ralrolix.androidutilkotlin.layout.forEachChild
import de.ralrolix.androidutilkotlin.single_activity_app.Menu
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.showMenu
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.App
import de.velviren.adfckarten.AppPageViewController
import de.velviren.adfckarten.R

class MarkersViewController(navigationController: NavigationController, val delegate: Delegate): AppPageViewController(navigationController, "marker-list") {
	interface Delegate {
		fun showMarker(userLocationItem: UserLocationItem)
		fun createMarker(location: GeoLocation)
	}

	private val store = UserLocationsStore.shared()
	private val listView = ListView(context)
	private val adapter = AdapterImpl(context) { item -> delegate.showMarker(item) }

	/**
	 * A bulk change redraws everything through the adapter, while a single-item change patches
	 * only the rows on screen.
	 */
	private val userLocationsChangeListener = object : UserLocationsStore.ChangeHandler {
		override fun itemsChanged() {
			adapter.notifyDataSetChanged()
		}

		override fun itemChanged(item: UserLocationItem) {
			onItemChanged(item)
		}
	}

	init {
		navigationBar.setTitle(R.string.markers)

		val addButton = AppStyle.tintedButton(context, R.drawable.add) {
			addMarker()
		}
		navigationBar.rightItems = arrayOf(addButton)

		listView.adapter = adapter
		// The list position indexes store.items directly, so this relies on the adapter rows
		// following the store's order.
		listView.setOnItemClickListener { _, _, index, _ ->
			val item = store.items[index]
			// The full UserLocation is loaded by id inside the progress block, and the detail page
			// is pushed only if loading succeeds.
			context.showProgress(context.getString(R.string.loading)) {
				store.load(item.id)
			}.onSuccess { userLocation: UserLocation ->
				val detailViewController = MarkerDetailViewController(navigationController, item, userLocation)
				detailViewController.onShow = { delegate.showMarker(item) }
				navigationController.pushViewControllerAnimated(detailViewController)
			}
		}
		// Returning true consumes the long press, so no ordinary click follows. Rows that are not
		// a MarkerListRowView, or that have no item, show no menu.
		listView.setOnItemLongClickListener { _, view, _, _ ->
			val item = (view as? MarkerListRowView)?.item
			if (item != null) {
				showContextMenu(item)
			}
			true
		}

		setContentView(listView)

		store.observers += userLocationsChangeListener
	}

	override fun didDisappear() {
		super.didDisappear()
		store.observers -= userLocationsChangeListener
		App.shared.locationObservable.observers -= currentLocationObserver
	}

	/**
	 * Uses the last known location. When there is none, an error dialog is shown and no marker is
	 * created.
	 */
	private fun addMarker() {
		val location = App.shared.locationObservable.location
		if (location == null) {
			AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(de.ralrolix.androidutilkotlin.R.string.error)
				.setMessage(R.string.gps_location_unknown)
				.setPositiveButton("OK") { _, _ ->
					// nothing to do
				}
				.show()
			return
		}
		delegate.createMarker(GeoLocation(location.latitude, location.longitude))
	}

	/**
	 * Only rows currently attached to the ListView are visited. A row whose item has the same id
	 * gets the new item object, and off-screen rows pick up changes through the adapter instead.
	 */
	private fun onItemChanged(item: UserLocationItem) {
		listView.forEachChild { view ->
			val markerView = view as? MarkerListRowView ?: return@forEachChild
			val markerViewItem = markerView.item ?: return@forEachChild
			if (markerViewItem.id == item.id) {
				markerView.item = item
			}
		}
	}

	/**
	 * Property initialisers run in declaration order, so this binding is created after the init
	 * block has registered the store observer.
	 */
	private val currentLocationObserver = App.shared.locationObservable.bind(60000L) { location ->
		currentLocationChanged(location)
	}

	private fun currentLocationChanged(location: Location?) {
		// Each visible marker row receives the location, including null.
		listView.forEachChild { view ->
			val markerView = view as? MarkerListRowView ?: return@forEachChild
			markerView.updateCurrentLocation(location)
		}
	}

	/**
	 * The list is not refreshed here after the delete; any update has to arrive through the store
	 * observer.
	 */
	private fun showContextMenu(item: UserLocationItem) {
		val deleteItem = Menu.Item(
			context.getString(R.string.delete),
			AppStyle.config.negativeColor
		) {
			context.confirm(R.string.really_delete_user_location) {
				context.showProgress(context.getString(R.string.deleting)) {
					UserLocationsStore.shared().deleteItem(item.id)
				}
			}
		}
		val menu = Menu(listOf(deleteItem))
		navigationController.showMenu(menu)
	}
}
