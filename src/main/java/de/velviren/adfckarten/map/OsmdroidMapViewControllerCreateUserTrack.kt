/*
 * Packages adding a user track to the shared track store as a task that returns a future of the
 * new track item.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.Future
import de.ralrolix.androidutilkotlin.TaskProgress
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackItem
import de.velviren.adfckarten.tracks.UserTracksStore

/**
 * Adds a user track to the shared track store.
 */
internal class OsmdroidMapViewControllerCreateUserTrack(
    private val userTrack: UserTrack,
) : (TaskProgress) -> Future<UserTrackItem> {
    override fun invoke(progress: TaskProgress): Future<UserTrackItem> {
        // The store's future is returned directly, without waiting.
        return UserTracksStore.shared().addItem(this.userTrack)
    }
}
