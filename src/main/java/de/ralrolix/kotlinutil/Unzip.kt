/*
 * Unpacks a zip archive into a directory, reporting progress per entry and stopping once the
 * handler is canceled. The File version counts entries with ZipFile first, then streams the same
 * file through the InputStream version, which rejects entries resolving outside the target.
 */
package de.ralrolix.kotlinutil

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

fun File.unzip(toDir: File, progressHandler: ProgressHandler) {
    val zipFile = ZipFile(this)
    val total = zipFile.size()
    zipFile.close()

    inputStream().use { input ->
        unzip(input, toDir, total, progressHandler)
    }
}

@Throws(IOException::class)
fun unzip(input: InputStream, toDir: File, total: Int? = null, progressHandler: ProgressHandler?) {
    if (total == null) {
        progressHandler?.progressValue = null
    }
    ZipInputStream(BufferedInputStream(input)).use { zis ->
        var count = 0
        // A null handler never cancels, so the loop runs until no entry remains.
        while (!(progressHandler?.isCanceled ?: false)) {
            val entry = zis.nextEntry ?: break
            if (total != null) {
                // Progress is set before counting the entry, e.g. the third of four entries
                // reports 0.5.
                progressHandler?.progressValue = count.toFloat() / total
            }
            count++
            val file = File(toDir, entry.name)
            // Canonical paths resolve ".." segments, so an entry named "../x" fails this check.
            if (!file.canonicalFile.toPath().startsWith(toDir.canonicalFile.toPath())) {
                throw SecurityException("Unzip to file outside target directory")
            }
            if (entry.isDirectory) {
                file.mkdirs()
            } else {
                file.parentFile?.mkdirs()
                file.outputStream().use { out -> zis.copyTo(out, bufferSize = 32*1024) }
            }
            zis.closeEntry()
        }
        println("unzip: unpack final count: $count, total: $total")
    }
}

// Exposes a zip file as a plain Closeable.
private fun closeableZipFile(zipFile: ZipFile): Closeable {
    return zipFile
}
