/*
 * The app's root page. It is a ColumnView with one centered button, and tapping the button builds
 * a LayoutViewController and pushes it onto the shared navigation controller with animation.
 */
package de.ralrolix.androidutilkotlin.testapp

import android.widget.Button
import de.ralrolix.androidutilkotlin.layout.ColumnView
import de.ralrolix.androidutilkotlin.layout.HorizontalAlignment
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.ralrolix.androidutilkotlin.single_activity_app.PageViewController

internal class MenuViewController(
    navigationController: NavigationController
) : PageViewController(navigationController) {
    init {
        val testView = ColumnView(context)

        val button = Button(context)
        button.text = "Layout"
        button.setOnClickListener { showLayout() }

        testView.add(button, HorizontalAlignment.Center, 0f)
        setContentView(testView)
        navigationBar.setTitle("AH Utilities Test")
    }

    /**
     * Each tap creates a new page, so repeated taps push separate LayoutViewController instances
     * onto the stack.
     */
    private fun showLayout() {
        val nextPage = LayoutViewController(navigationController)
        navigationController.pushViewControllerAnimated(nextPage)
    }

}
