package de.velviren.adfckarten.map

import android.app.Activity

/**
 * Shows the terms of use page, anchored at the top bar's info button.
 */
internal class OsmdroidMapViewControllerLongPressTermsAction(
    private val controller: OsmdroidMapViewController,
    private val context: Activity,
) : () -> Unit {
    override fun invoke() {
        // A new page factory is built on every call.
        this.controller.showViewController(this.controller.topBar.infoButton,
            OsmdroidMapViewControllerLongPressTermsPage(this.controller, this.context))
    }
}
