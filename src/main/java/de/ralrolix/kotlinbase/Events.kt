/*
 * Publishes typed events to subscribed functions, and disposing the returned handle removes the
 * first entry equal to that function.
 */
package de.ralrolix.kotlinbase

class Events<E> {
    private val observers = Observers<(E) -> Unit>()

    fun publish(event: E) {
        observers.send { it(event) }
    }

    fun subscribe(observer: (E) -> Unit): Disposable {
        observers.add(observer)
        return object : Disposable {
            override fun dispose() = observers.remove(observer)
        }
    }
}
