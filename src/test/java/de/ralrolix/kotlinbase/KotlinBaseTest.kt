/*
 * Checks the observation primitives: Property notifies bound closures at bind time and on change,
 * Events publishes values, Bindings groups subscriptions so one dispose ends them all, and
 * Observers sends to registered closures.
 */
package de.ralrolix.kotlinbase

import org.junit.Assert.assertEquals
import org.junit.Test

class KotlinBaseTest {
    @Test
    fun bindFiresAtOnceAndOnChange() {
        val property = Property(1)
        val seen = mutableListOf<Int>()
        val token = property.bind { seen += it }
        property.value = 2
        // Assigning an equal value sends nothing, but signalChange sends the current value anyway.
        property.value = 2
        property.signalChange()
        token.dispose()
        property.value = 3
        assertEquals(listOf(1, 2, 2), seen)
    }

    @Test
    fun bindingsDisposeAndReuse() {
        val property = Property("a")
        val events = Events<Int>()
        val seen = mutableListOf<Any>()
        val bindings = Bindings()
        bindings.add(property) { seen += it }
        bindings.onEvents(events) { seen += it }
        events.publish(1)
        bindings.dispose()
        property.value = "b"
        events.publish(2)
        // After dispose the group takes new bindings, and add fires at once with the current value
        // b.
        bindings.add(property) { seen += it }
        property.value = "c"
        assertEquals(listOf("a", 1, "b", "c"), seen)
    }

    @Test
    fun observersSend() {
        val observers = Observers<(String) -> Unit>()
        val seen = mutableListOf<String>()
        val first: (String) -> Unit = { seen += "1$it" }
        observers += first
        // Removing first inside a send stops it from being called from the next send on.
        observers += { seen += "2$it"; observers -= first }
        observers.send { it("a") }
        observers.send { it("b") }
        assertEquals(listOf("1a", "2a", "2b"), seen)
    }
}
