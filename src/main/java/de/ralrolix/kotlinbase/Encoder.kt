/*
 * Declares keyed writes for strings, ints, nested encodables and lists.
 */
package de.ralrolix.kotlinbase

interface Encoder {
    fun put(key: String, value: String?)
    fun put(key: String, value: Int?)
    fun put(key: String, value: Encodable?)
    fun put(key: String, items: Iterable<Encodable>)
    fun put(key: String, value: List<String>)
}
