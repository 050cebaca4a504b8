/*
 * Extension helpers that keep dates, JSON-backed objects and optional floats in SharedPreferences.
 * Each getter has an Editor putter that returns the same editor, so puts can be chained.
 */
package de.ralrolix.androidutilkotlin

import android.content.SharedPreferences
import android.util.Log
import de.ralrolix.kotlinutil.toJSONObject
import org.json.JSONObject
import java.util.Date

private const val TAG = "SharedPreferencesUtil"

fun SharedPreferences.getDate(key: String): Date? {
    // -1 marks "no date" and putDate writes it for null, so a missing key and a cleared date both
    // read back as null.
    val time = getLong(key, -1)
    if (time == -1L) {
        return null
    }
    return Date(time)
}

fun SharedPreferences.Editor.putDate(key: String, date: Date?): SharedPreferences.Editor {
    putLong(key, date?.time ?: -1)
    return this
}

fun <T> SharedPreferences.getJsonValue(key: String, fromJson: (JSONObject) -> T): T? {
    // A missing key returns null. A string that fails to parse, or a fromJson that throws, is
    // logged and also gives null.
    val str = getString(key, null) ?: return null
    return try {
        fromJson(str.toJSONObject())
    } catch (e: Exception) {
        Log.e(TAG, "Invalid JSON object stored in setting $key", e)
        null
    }
}

fun <T> SharedPreferences.Editor.putJsonValue(
    key: String, value: T?, toJson: (T) -> JSONObject?
): SharedPreferences.Editor {
    val str = if (value != null) toJson(value)?.toString(0) else null
    putString(key, str)
    return this
}

fun SharedPreferences.getFloatOrNull(key: String): Float? =
    if (!contains(key)) null else getFloat(key, 0F)

fun SharedPreferences.Editor.putFloatOrNull(key: String, value: Float?): SharedPreferences.Editor {
    if (value != null) {
        putFloat(key, value)
    } else {
        remove(key)
    }
    return this
}
