/*
 * A page controller whose whole content is a titled WebView. Construct it first, then call
 * loadContent with the URL to show.
 */
package de.velviren.adfckarten.misc

import android.webkit.WebView
import de.ralrolix.androidutilkotlin.single_activity_app.NavigationController
import de.velviren.adfckarten.AppPageViewController

class WebContentViewController(
	navigationController: NavigationController,
	val title: String,
	viewName: String,
) : AppPageViewController(navigationController, viewName) {

	val webView: WebView

	init {
		this.navigationBar.setTitle(title)
		// The WebView uses the controller's context and is set as the content before any URL is
		// loaded.
		webView = WebView(context)
		setContentView(webView)
	}

	fun loadContent(contentURL: String) {
		webView.loadUrl(contentURL)
	}
}
