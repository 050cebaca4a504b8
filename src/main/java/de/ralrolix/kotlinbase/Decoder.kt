/*
 * Declares keyed reads of strings, ints, nested objects and lists, and the opt variants may return
 * null.
 */
package de.ralrolix.kotlinbase

interface Decoder {
    fun string(key: String): String
    fun optString(key: String): String?
    fun int(key: String): Int
    fun optInt(key: String): Int?
    fun objectDecoder(key: String): Decoder
    fun optObjectDecoder(key: String): Decoder?
    fun objectList(key: String): Iterable<Decoder>
    fun stringList(key: String): List<String>
}
