/*
 * Packages adding a new user location and its list item to the shared store as a task that takes a
 * progress object and returns a future of the stored item.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.TaskProgress
import de.velviren.adfckarten.markers.UserLocation
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore

/**
 * Adds a newly created marker to the shared user location store.
 */
internal class OsmdroidMapViewControllerAddUserLocation(
    private val userLocationItem: UserLocationItem,
    private val userLocation: UserLocation,
) : (TaskProgress) -> Future<UserLocationItem> {
    override fun invoke(progress: TaskProgress): Future<UserLocationItem> {
        // The store's future is handed back as is; this call does not wait on it.
        return UserLocationsStore.shared().addItem(this.userLocationItem, this.userLocation)
    }
}
