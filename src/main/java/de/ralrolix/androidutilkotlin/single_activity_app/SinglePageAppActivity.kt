/*
 * Serves as a base activity that forwards its lifecycle callbacks to registered observers and
 * routes activity results to per-call lambdas instead of request-code switches. Each
 * startActivityForResult call reserves a fresh request code and stores its handler, and
 * onActivityResult takes that handler out and runs it. Configuration changes are turned into an
 * orientation event, and the status bar is coloured to match the toolbar.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.app.Activity
import android.content.res.Configuration
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.core.view.WindowCompat
import de.ralrolix.androidutilkotlin.AppStyle
import de.ralrolix.androidutilkotlin.Colors
import de.ralrolix.androidutilkotlin.OrientationChangeEvent

open class SinglePageAppActivity : Activity() {

    /**
     * Each forwarded callback reaches the observers in list order, after the matching super call.
     */
    val lifecycleObservers: MutableList<LifecycleObserver> = ArrayList()

    // Result handlers keyed by the request code they were started with
    private val resultHandlerMap = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    /**
     * Each call takes the current value and then increments it, so the first call gets 100000 and
     * the next gets 100001.
     */
    private var nextRequestCode = 100000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires requestWindowFeature before any content is set, so it runs ahead of the
        // observers' onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupStatusBarColor()

        lifecycleObservers.forEach { it.onCreate(savedInstanceState) }
    }

    override fun onStart() {
        super.onStart()
        lifecycleObservers.forEach { it.onStart() }
    }

    override fun onResume() {
        super.onResume()
        lifecycleObservers.forEach { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        lifecycleObservers.forEach { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleObservers.forEach { it.onDestroy() }
    }

    fun startActivityForResult(intent: Intent, resultHandler: (Int, Intent?) -> Unit) {
        val requestCode = nextRequestCode
        nextRequestCode++
        resultHandlerMap[requestCode] = resultHandler

        startActivityForResult(intent, requestCode)
    }

    /**
     * The handler is removed before it is invoked, so each handler runs at most once. Codes
     * without a handler, including any after the activity is recreated with an empty map, fall
     * through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val handler = resultHandlerMap[requestCode]
        if (handler != null) {
            resultHandlerMap.remove(requestCode)
            handler.invoke(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The event is published on every configuration change the activity receives, not only on
        // rotations.
        OrientationChangeEvent.publish()
    }

    fun setupStatusBarColor() {
        // Window.statusBarColor exists only from API 21. The icon style is then chosen so that
        // icons are dark on a bright bar and light on a dark one.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = AppStyle.config.toolbarBgColor

            WindowCompat.getInsetsController(window, window.decorView)
                .isAppearanceLightStatusBars = Colors.isBrightColor(window.statusBarColor)
        }
    }
}
