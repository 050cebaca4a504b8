/*
 * Declares callbacks an implementer receives at create, start, resume, pause and destroy.
 */
package de.ralrolix.androidutilkotlin.single_activity_app

import android.os.Bundle

interface LifecycleObserver {
    fun onCreate(savedInstanceState: Bundle?)

    fun onDestroy()

    fun onPause()

    fun onResume()

    fun onStart()
}
