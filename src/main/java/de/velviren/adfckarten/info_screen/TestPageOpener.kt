/*
 * A callable object that, when invoked, pushes a new TestViewController onto the given navigation
 * controller with animation.
 */
package de.velviren.adfckarten.info_screen

import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.TestViewController

internal class TestPageOpener(
	private val navigationController: NavigationController
) : () -> Unit {
	
	override fun invoke() {
		val controller = TestViewController(navigationController)
		navigationController.pushViewControllerAnimated(controller)
	}
	
}
