/*
 * Starts the test app by setting a light toolbar style globally, building a navigation controller
 * with the menu page as its root, and showing the controller's view as the activity content.
 */
package de.ralrolix.androidutilkotlin.testapp

import android.app.Activity
import android.os.Bundle
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController

class HomeActivity : Activity() {
    private lateinit var navigationController: NavigationController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before any page is built, because components such as Badge and
        // BorderedTextButton read AppStyle.config when they are constructed.
        AppStyle.config = AppStyle.lightToolbarConfig(0xFF0A4DAD.toInt())

        navigationController = NavigationController(this)
        navigationController.rootViewController = MenuViewController(navigationController)

        setContentView(navigationController.view)
    }
}
