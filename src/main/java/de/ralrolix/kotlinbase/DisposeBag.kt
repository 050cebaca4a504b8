/*
 * Releases everything it holds at once, clearing the list before disposing, so items added during
 * disposal are kept for the next call.
 */
package de.ralrolix.kotlinbase

/**
 * Disposes everything added to it at once; it stays usable after dispose().
 */
open class DisposeBag {
    private val disposables = mutableListOf<Disposable>()

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        val all = disposables.toList()
        disposables.clear()
        all.forEach { it.dispose() }
    }
}
