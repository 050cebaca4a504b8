/*
 * Collects bindings and event subscriptions so that one dispose() call ends them all.
 */
package de.ralrolix.kotlinbase

class Bindings : DisposeBag() {
    fun <T> add(observable: Observable<T>, block: (T) -> Unit) {
        add(observable.bind(block))
    }

    fun <E> onEvents(events: Events<E>, block: (E) -> Unit) {
        add(events.subscribe(block))
    }
}
