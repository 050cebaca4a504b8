/*
 * Singleton factory for the subscription options page; each call builds a new controller on the
 * given navigation controller.
 */
package de.velviren.adfckarten.map

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController
import de.velviren.adfckarten.shop.SubscriptionOptionsViewController

/**
 * Creates the subscription options page.
 */
internal object OsmdroidMapViewControllerSubscriptionPage : (NavigationController) -> PageViewController {
    override fun invoke(nc: NavigationController): PageViewController {
        // The callback given to the page does nothing.
        return SubscriptionOptionsViewController(nc, OsmdroidMapViewControllerNoOpAction)
    }
}
