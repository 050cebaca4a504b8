/*
 * Measures wall-clock time from construction. stepTimeMillis returns the time since its previous
 * call, or since construction, and restarts the step clock, while the total keeps running.
 */
package de.ralrolix.kotlinutil

/**
 * Utility class to easily measure performance of steps.
 */
class Timing {

    var startTimeMillis: Long = System.currentTimeMillis()
    var startStepTimeMillis: Long = startTimeMillis

    fun stepTimeMillis(): Long {
        val now = System.currentTimeMillis()
        val elapsedTime = now - startStepTimeMillis
        startStepTimeMillis = now
        return elapsedTime
    }

    fun totalTimeMillis(): Long {
        return System.currentTimeMillis() - startTimeMillis
    }

}
