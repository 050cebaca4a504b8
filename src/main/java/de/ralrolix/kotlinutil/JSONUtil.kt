/*
 * Parses JSON text from strings and files, reads optional typed fields, turns arrays into lists,
 * and adapts org.json objects to the Decoder and Encoder interfaces. Decoding wraps an existing
 * JSONObject, and each nested object gets its own decoder. Encoding writes into a JSONObject, and
 * each nested Encodable becomes a child JSONObject through a recursive asEncoder call. json()
 * starts encoding from a fresh object. The array helpers print and skip items that fail or give
 * null instead of throwing, so their results can be shorter than the input.
 */
package de.ralrolix.kotlinutil

import de.ralrolix.kotlinbase.Decoder
import de.ralrolix.kotlinbase.Encodable
import de.ralrolix.kotlinbase.Encoder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

fun String.toJSONObject(): JSONObject {
    return JSONObject(this)
}

fun String.toJSONArray(): JSONArray {
    return JSONArray(this)
}

/**
 * An item for which f returns null is left out with a printed note. An exception from get or f is
 * caught and printed, and the loop goes on. Example: for [1, "a"] with f = { it as? Int } the
 * result is [1].
 */
fun <T> JSONArray.map(f: (Any) -> T?): List<T> {
    val list = mutableListOf<T>()
    for (i in 0 until length()) {
        try {
            val o = get(i)
            f(o)?.let { list += it } ?: kotlin.io.print("Unhandled JSONArray item: ${get(i)}")
        } catch (e: Exception) {
            kotlin.io.print("Error while handling JSONArray item: ${get(i)}")
            e.printStackTrace()
        }
    }
    return list
}

fun <T> JSONArray.mapObjects(f: (JSONObject) -> T?): List<T> {
    // Items that are not objects map to null, so map drops them and prints its note.
    return map { if (it is JSONObject) f(it) else null }
}


/**
 * Items that are not objects are skipped without a note, and an exception from f is printed before
 * the loop moves on.
 */
fun JSONArray.processObjects(f: (JSONObject) -> Unit) {
    for (i in 0 until length()) {
        (get(i) as? JSONObject)?.let {
            try {
                f(it)
            } catch (e: Exception) {
                kotlin.io.print("Error while handling JSONArray item: ${get(i)}")
                e.printStackTrace()
            }

        }
    }
}

fun <T> JSONObject.map(f: (JSONObject) -> T): T = f(this)


fun <T> jsonArray(i: Iterable<T>, f: (T) -> Any): JSONArray {
    val arr = JSONArray()
    for (obj in i) {
        arr.put(f(obj))
    }
    return arr
}

fun JSONObject.doubleOrNull(name: String): Double? {
    return (opt(name) as? Number)?.toDouble()
}

/**
 * Any Number is accepted and truncated by toInt, so 2.9 gives 2. A missing key or a numeric string
 * such as "3" gives null.
 */
fun JSONObject.intOrNull(name: String): Int? {
    return (opt(name) as? Number)?.toInt()
}

fun JSONObject.stringOrNull(name: String): String? {
    // Only values stored as String qualify, so a number is not turned into text and gives null.
    return opt(name) as? String
}

fun File.toJSONObject(): JSONObject {
    // Reads the whole file as text and parses it, and any parse error propagates to the caller.
    return this.inputStream().use {
        return@toJSONObject this.readText().toJSONObject()
    }
}

fun File.toJSONArray(): JSONArray {
    return this.inputStream().use {
        return@toJSONArray this.readText().toJSONArray()
    }
}

fun <T> JSONObject.optObject(name: String, f: (JSONObject) -> T): T? {
    return (opt(name) as? JSONObject)?.let { f(it) }
}

fun JSONObject.array(name: String): JSONArray {
    // A missing or non-array value gives a new empty array that is not stored in this object, so
    // callers can iterate without a null check.
    return opt(name) as? JSONArray ?: JSONArray()
}

fun JSONObject.optStringOrNull(name: String): String? {
    return opt(name) as? String
}

fun JSONObject.asDecoder(): Decoder {
    return object : Decoder {
        /**
         * Unlike the opt variants, the get methods throw a JSONException when the key is missing.
         */
        override fun string(key: String): String = getString(key)

        override fun optString(key: String): String? = optStringOrNull(key)

        override fun int(key: String): Int {
            return getInt(key)
        }

        override fun optInt(key: String): Int? {
            // Returns a value only when it is stored as an Int, unlike intOrNull, which converts
            // any Number.
            return opt(key) as? Int
        }

        override fun objectDecoder(key: String): Decoder {
            return getJSONObject(key).asDecoder()
        }

        override fun optObjectDecoder(key: String): Decoder? {
            return (opt(key) as? JSONObject)?.asDecoder()
        }

        override fun objectList(key: String): Iterable<Decoder> {
            // A missing key gives an empty list, and items that are not objects are dropped.
            return optJSONArray(key)
                ?.mapObjects { it.asDecoder() }
                ?: return emptyList()
        }

        override fun stringList(key: String): List<String> {
            // Items that are not strings are dropped.
            return optJSONArray(key)
                ?.map { it as? String }
                ?: emptyList()
        }
    }
}

fun JSONObject.asEncoder(): Encoder {
    return object : Encoder {
        override fun put(key: String, value: String?) {
            this@asEncoder.put(key, value)
        }

        override fun put(key: String, value: Int?) {
            this@asEncoder.put(key, value)
        }

        override fun put(key: String, value: Encodable?) {
            // A nested Encodable is encoded into a new child object, and a null value is passed on
            // as null.
            this@asEncoder.put(key, value?.let { JSONObject().apply { it.encode(this.asEncoder()) } })
        }

        override fun put(key: String, items: Iterable<Encodable>) {
            this@asEncoder.put(key, JSONArray().apply {
                items.forEach {
                    put(JSONObject().apply {
                        // Inside apply, asEncoder binds to the new element object, so each item
                        // writes its fields into its own element.
                        it.encode(asEncoder())
                    })
                }

            })
        }

        override fun put(key: String, value: List<String>) {
            this@asEncoder.put(key, JSONArray().apply {
                value.forEach { str ->
                    put(str)
                }
            })
        }
    }
}

fun Encodable.json(): JSONObject {
    return JSONObject().apply {
        encode(asEncoder())
    }
}
