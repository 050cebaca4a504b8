package de.ralrolix.androidutilkotlin

import android.util.Log

var debugTimingLogTag = "*TIMING*"

/**
 * Evaluate [block] and log how long it took until done to Android system log
 */
fun <T> logTiming(name: String, block: () -> T): T {
    val start = System.currentTimeMillis()
    // Wall-clock milliseconds. If block throws, nothing is logged and the exception propagates.
    val o = block()
    val end = System.currentTimeMillis()
    val duration = end - start
    Log.i(debugTimingLogTag, "$name: " + duration + "ms")
    return o
}
