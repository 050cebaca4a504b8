package de.velviren.adfckarten.map

import android.view.View

/**
 * Shows the routing notes page, anchored at the top bar's info button.
 */
internal class OsmdroidMapViewControllerRoutingNotesAction(
    private val controller: OsmdroidMapViewController,
) : () -> Unit {
    override fun invoke() {
        // A new page factory is built on every call.
        this.controller.showViewController(this.controller.topBar.infoButton as View,
            OsmdroidMapViewControllerRoutingNotesPage(this.controller))
    }
}
