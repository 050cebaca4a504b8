/*
 * Holds the view of one screen part and four empty hooks for subclasses to override, and view must
 * be assigned before anything reads it.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.content.Context
import android.view.View

/**
 * A screen part with its view; a NavigationController calls the appear and disappear callbacks.
 */
open class ViewController(val context: Context) {
    lateinit var view: View

    open fun willAppear() {}

    open fun didAppear() {}

    open fun willDisappear() {}

    open fun didDisappear() {}
}
