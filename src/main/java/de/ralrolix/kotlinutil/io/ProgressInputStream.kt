/*
 * Wraps an input stream, counts each byte read or skipped through it, and after every call that
 * moves forward reports nread divided by size to the progress callback, or -1 when size is not
 * positive. The secondary constructor takes size from available() at construction time and falls
 * back to 0, and therefore to -1 reports, when that call throws.
 */
package de.ralrolix.kotlinutil.io

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class ProgressInputStream(`in`: InputStream, private val progress: (Float) -> Unit, private var size: Long) :
        FilterInputStream(`in`) {

    private var nread = 0L

    constructor(`in`: InputStream, progress: (Float) -> Unit) : this(`in`, progress, 0) {
        size = try {
            `in`.available().toLong()
        } catch (e: IOException) {
            0
        }
    }

    override fun read(): Int {
        val result = `in`.read()
        // A result of 0 is a valid byte, so the single-byte read counts anything non-negative; -1
        // means end of stream.
        if (result >= 0) {
            nread++
            updateProgress()
        }
        return result
    }

    override fun read(b: ByteArray): Int {
        val result = `in`.read(b)
        // The array reads return a count, so only a positive result advances nread; -1 at end of
        // stream and 0 leave it unchanged.
        if (result > 0) {
            nread += result
            updateProgress()
        }
        return result
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val result = `in`.read(b, off, len)
        if (result > 0) {
            nread += result
            updateProgress()
        }
        return result
    }

    override fun skip(n: Long): Long {
        val result = `in`.skip(n)
        if (result > 0) {
            nread += result
            updateProgress()
        }
        return result
    }

    override fun close() {
        `in`.close()
    }

    @Synchronized
    override fun reset() {
        `in`.reset()
        // nread is derived from what the underlying stream still has available, e.g. size 1000 and
        // available 600 gives nread 400 and a report of 0.4.
        nread = size - `in`.available()
        updateProgress()
    }

    // Reports the fraction read, or -1 when the total size is unknown
    private fun updateProgress() {
        if (size > 0) {
            progress((nread.toDouble() / size.toDouble()).toFloat())
        } else {
            progress(-1F)
        }
    }
}
