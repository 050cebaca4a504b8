/*
 * Event with no data, where the Subscription object is the handle for unsubscribe. publish runs
 * blocks in subscription order over a copy, so a block may unsubscribe during it.
 */
package de.ralrolix.kotlinbase

/**
 * An event without data, usually declared as an object.
 */
open class Event {
    class Subscription internal constructor(internal val block: () -> Unit)

    private val subscriptions = mutableListOf<Subscription>()

    fun subscribe(block: () -> Unit): Subscription {
        return Subscription(block).also { subscriptions.add(it) }
    }

    fun unsubscribe(subscription: Subscription) {
        subscriptions.remove(subscription)
    }

    fun publish() {
        subscriptions.toList().forEach { it.block() }
    }
}
