/*
 * Holds a cancel flag that is volatile, so a write on one thread is seen by other threads.
 */
package de.ralrolix.androidutilkotlin

class Cancelable {
    @Volatile
    var isCanceled: Boolean = false
}
