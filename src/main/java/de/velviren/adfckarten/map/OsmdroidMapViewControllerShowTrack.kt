/*
 * Shows a stored user track on the map, then on phones clears the screens above the map. It first
 * asks the track store for the item's active track id, then pairs it with the track data.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.isTablet
import de.velviren.adfckarten.App
import de.velviren.adfckarten.tracks.UserTrack
import de.velviren.adfckarten.tracks.UserTrackItem
import de.velviren.adfckarten.tracks.UserTracksStore

/**
 * Shows the given user track on the map. On phones, pops all view controllers
 * above the map controller.
 */
internal class OsmdroidMapViewControllerShowTrack(
    private val item: UserTrackItem,
    private val userTrack: UserTrack,
    private val controller: OsmdroidMapViewController,
) : () -> Unit {
    override fun invoke() {
        // The store turns the item into the id used to mark this track as active.
        val trackId = UserTracksStore.shared().activeTrackId(item)
        val info = ActiveTrackInfo(trackId, this.userTrack.track)
        this.controller.showTrack(info)

        // Tablets keep the stack as is, since the map stays visible beside other pages.
        if (!App.shared.isTablet()) {
            // Pops until the map controller is on top or the stack is empty; with two pages above
            // the map, this pops twice.
            while (this.controller.navigationController.hasTopViewController &&
                this.controller.navigationController.topViewController != this.controller
            ) {
                this.controller.navigationController.popViewControllerAnimated()
            }
        }
    }
}
