/*
 * Builds a scrollable profile page with rows for track recording, the user's tours, tours from
 * books and maps, and markers. Each row either acts at once or pushes a sub-screen. Sub-screens
 * receive small anonymous delegates that forward every call to this controller's own Delegate, so
 * the page's host handles showing tracks and markers, creating markers and finishing recordings.
 * One Bindings object is handed to the recording row and disposed when the page disappears.
 */
package de.velviren.adfckarten

import android.app.AlertDialog

import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.layout.scrolled
import de.ralrolix.androidutilkotlin.mediumSpaceDp
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.kotlinbase.Bindings
import de.ralrolix.kotlinbase.Property
import de.ralrolix.kotlinutil.gis.GeoLocation
import de.velviren.adfckarten.code_track_packages.CodeTrackPackagesViewController
import de.velviren.adfckarten.map.ActiveTrackInfo
import de.velviren.adfckarten.markers.MarkersViewController
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.misc.AppViews
import de.velviren.adfckarten.tracks.TrackRecordingRowView
import de.velviren.adfckarten.tracks.UserTracksViewController
import de.velviren.adfckarten.tracks.actionImportTrack

class ProfileViewController(navigationController: NavigationController, val delegate: Delegate)
	: AppPageViewController(navigationController, "profile") {

	/**
	 * Shared with TrackRecordingRowView and disposed in didDisappear, so subscriptions made
	 * through it end when the page leaves the screen.
	 */
	private val bindings = Bindings()

	init {
		this.navigationBar.setTitle(R.string.profile)

		val view = ColumnView(this.context)
		view.spacingDp = mediumSpaceDp

		view.add(AppViews.sectionHeaderView(view.context, R.string.create_tours), HorizontalAlignment.Fill)
		view.add(TrackRecordingRowView(view.context, this.bindings) { this.delegate.finishTrackRecording() }, HorizontalAlignment.Fill)

		view.add(AppViews.sectionHeaderView(view.context, R.string.my_tours, R.drawable.add_small) {
			// Passes delegate.showTrack as the callback to actionImportTrack, so the outcome of an
			// import is routed to the host.
			this.actionImportTrack(this.delegate::showTrack)
		}, HorizontalAlignment.Fill)
		view.add(AppViews.discloseRow(view.context, R.string.imported_planned_recorded_tours) {
			// Adapter that forwards both calls unchanged to the outer delegate, so the nested
			// controller only sees the two track-related operations.
			val vcDelegate = object: UserTracksViewController.Delegate {
				override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
					return delegate.activeTrackProperty()
				}

				override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
					delegate.showTrack(activeTrackInfo)
				}
			}
			val vc = UserTracksViewController(navigationController, vcDelegate)
			navigationController.pushViewControllerAnimated(vc)
		}, HorizontalAlignment.Fill)

		view.addHLine()

		view.add(AppViews.discloseRow(view.context, R.string.tours_from_books_and_maps) {
			val vcDelegate = object: CodeTrackPackagesViewController.Delegate {
				override fun activeTrackProperty(): Property<ActiveTrackInfo?> {
					return delegate.activeTrackProperty()
				}

				override fun showTrack(activeTrackInfo: ActiveTrackInfo?) {
					delegate.showTrack(activeTrackInfo)
				}
			}
			val vc = CodeTrackPackagesViewController(navigationController, vcDelegate)
			navigationController.pushViewControllerAnimated(vc)
		}, HorizontalAlignment.Fill)

		view.add(AppViews.sectionHeaderView(view.context, R.string.my_markers, R.drawable.add_small) {
			// The location is read at tap time, not when the page is built.
			val location = App.shared.locationObservable.location
			// With no known position, an error dialog whose single OK button does nothing is shown
			// and no marker is created.
			if (location == null) {
				AlertDialog.Builder(view.context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(de.ralrolix.androidutilkotlin.R.string.error)
						.setMessage(R.string.gps_location_unknown)
						.setPositiveButton("OK") { _, _ -> /* nothing */ }
						.show()
			} else
				this.delegate.createMarker(GeoLocation(location.latitude, location.longitude))
		}, HorizontalAlignment.Fill)

		view.add(AppViews.discloseRow(view.context, R.string.set_markers) {
			// Forwards only the marker calls; unlike the track adapters, this one needs no
			// active-track property.
			val vcDelegate = object: MarkersViewController.Delegate {
				override fun showMarker(userLocationItem: UserLocationItem) {
					delegate.showMarker(userLocationItem)
				}

				override fun createMarker(location: GeoLocation) {
					delegate.createMarker(location)
				}
			}
			val vc = MarkersViewController(navigationController, vcDelegate)
			navigationController.pushViewControllerAnimated(vc)
		}, HorizontalAlignment.Fill)
		view.addHLine()

		// Wrapping the column in a scroll view keeps every row reachable when the column is taller
		// than the screen.
		this.setContentView(view.scrolled())
	}

	/**
	 * Ends the subscriptions registered through bindings, such as those of the recording row,
	 * after the base class has handled the disappearance.
	 */
	override fun didDisappear() {
		super.didDisappear()
		this.bindings.dispose()
	}

	/**
	 * Implemented by the page's host; every row action ends in one of these calls, either directly
	 * or through a sub-screen's adapter delegate.
	 */
	interface Delegate {
		fun activeTrackProperty(): Property<ActiveTrackInfo?>
		fun showMarker(userLocationItem: UserLocationItem)
		fun createMarker(location: GeoLocation)
		fun showTrack(activeTrackInfo: ActiveTrackInfo?)
		fun finishTrackRecording()
	}
}
