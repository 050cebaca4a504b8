/*
 * Keeps observers of any type in a list that allows duplicates, and remove drops only the first
 * match. The operators are shorthand for add and remove.
 */
package de.ralrolix.kotlinbase

class Observers<T> {
    private val observers = mutableListOf<T>()

    fun add(observer: T) {
        observers.add(observer)
    }

    fun remove(observer: T) {
        observers.remove(observer)
    }

    operator fun plusAssign(observer: T) = add(observer)

    operator fun minusAssign(observer: T) = remove(observer)

    /**
     * Iterates over a copy, so an observer may add or remove observers.
     */
    fun send(block: (T) -> Unit) {
        observers.toList().forEach(block)
    }
}
