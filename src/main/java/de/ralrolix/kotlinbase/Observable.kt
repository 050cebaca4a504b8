/*
 * Base for observed values: subclasses supply value and call notifyObservers, which hands the
 * current value to every observer in registration order, iterating a copy. Each registration is
 * keyed by its own Token, so adding the same function twice gives two independent registrations,
 * each removed by its own token.
 */
package de.ralrolix.kotlinbase

/**
 * A value whose changes can be observed.
 */
abstract class Observable<T> {
    class Token internal constructor(private val observable: Observable<*>) : Disposable {
        override fun dispose() {
            observable.removeObserver(this)
        }
    }

    abstract val value: T

    private val observers = LinkedHashMap<Token, (T) -> Unit>()

    /**
     * The observer is called on each later change, not at once.
     */
    fun addObserver(observer: (T) -> Unit): Token {
        return Token(this).also { observers[it] = observer }
    }

    fun removeObserver(token: Token) {
        observers.remove(token)
    }

    /**
     * Calls the block at once with the current value, then on each change.
     */
    fun bind(block: (T) -> Unit): Token {
        block(value)
        return addObserver(block)
    }

    protected fun notifyObservers() {
        val current = value
        observers.values.toList().forEach { it(current) }
    }
}
