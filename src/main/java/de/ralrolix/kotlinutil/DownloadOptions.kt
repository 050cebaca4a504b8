/*
 * Download settings whose values are fixed, so every instance, including default, matches.
 */
package de.ralrolix.kotlinutil

class DownloadOptions {
    val useCaches: Boolean = false
    val connectTimeoutMS: Int = 60000
    val readTimeoutMS = 60000

    companion object {
        val default: DownloadOptions = DownloadOptions()
    }
}
