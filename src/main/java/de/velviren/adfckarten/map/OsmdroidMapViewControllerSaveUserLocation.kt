/*
 * Packages saving an existing user location item to the shared store as a task whose future
 * completes with no value.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.TaskProgress
import de.velviren.adfckarten.markers.UserLocationItem
import de.velviren.adfckarten.markers.UserLocationsStore

/**
 * Saves an existing user location item in the shared store.
 */
internal class OsmdroidMapViewControllerSaveUserLocation(
    private val userLocationItem: UserLocationItem,
) : (TaskProgress) -> Future<Unit> {
    override fun invoke(progress: TaskProgress): Future<Unit> {
        // The store's future is returned unchanged, so callers learn of completion through it.
        return UserLocationsStore.shared().saveItem(this.userLocationItem)
    }
}
