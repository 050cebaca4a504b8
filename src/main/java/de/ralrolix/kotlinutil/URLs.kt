package de.ralrolix.kotlinutil

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/// Download the file from URL to the target file, replacing an existing file. Missing parent directories of the
/// target file are created.
///
/// As files are persisted, [targetFile] should be within a writeable directory. The data is first written to a
/// temporary file next to [targetFile] and renamed to it once the download is complete and not empty.
///
/// Progress is reported via [taskProgress]. The download stops as soon as [taskProgress] is canceled.
@Throws(FileNotFoundException::class)
fun URL.download(targetFile: File, taskProgress: ProgressHandler, options: DownloadOptions = DownloadOptions.default) {

    if (targetFile.exists()) {
        targetFile.deleteRecursively() // TODO check efficiency & integrity of assets
    }
    targetFile.parentFile?.mkdirs()

    // The temp file sits next to the target so the later rename stays within one directory and
    // filesystem.
    // The prefix is padded to the three characters that createTempFile needs, e.g. "15.zip".
    val tempFile = File.createTempFile(
        targetFile.nameWithoutExtension.padEnd(3, '_'),
        targetFile.extension,
        targetFile.parentFile
    )
    tempFile.parentFile?.mkdirs()

    val conn = openConnection() as java.net.HttpURLConnection
    conn.useCaches = options.useCaches
    conn.connectTimeout = options.connectTimeoutMS
    conn.readTimeout = options.readTimeoutMS

    try {
        conn.connect()
        // Any status other than 200 is raised as an IOException, 404 as its FileNotFoundException;
        // the finally block still disconnects.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) throw FileNotFoundException(toString())
            throw IOException("HTTP status code: ${conn.responseCode}")
        }
        val contentLength = conn.contentLength

        FileOutputStream(tempFile).use { output ->
            conn.inputStream.use { input ->
                val buffer = ByteArray(32 * 1024)
                var total = 0
                // Cancellation is checked before each read, so at most one more 32 KiB block is
                // written after cancel.
                while (!taskProgress.isCanceled) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    total += read

                    // For example, 16384 of 65536 bytes gives 0.25. Without a known length (-1), no
                    // progress is reported.
                    if (contentLength > 0) taskProgress.progressValue = total.toFloat() / contentLength
                }
            }
        }

        // When canceled, the partial temp file is never renamed to the target.
        if (!taskProgress.isCanceled) {
            // An empty body never produces a target file.
            if (tempFile.length() > 0) {
                targetFile.parentFile?.mkdirs()
                tempFile.renameTo(targetFile)
            } else {
                tempFile.delete()
            }
        }
    } finally {
        // A canceled or failed download leaves no temp file behind.
        tempFile.delete()
        conn.disconnect()
    }
}

fun URL.appendingPathComponent(name: String): URL {
    // URLEncoder writes a space as "+", which is form encoding; the replace yields "a%20b" for "a
    // b". A "/" becomes "%2F", so the name stays one segment.
    val encoded = URLEncoder.encode(name, "utf-8").replace("+", "%20")
    return URL(this.toString().appendSegmentToPath(encoded))
}

fun URL.appendingPathComponents(name: String): URL {
    var url = this
    // Each slash-separated part is encoded on its own, so "a/b c" appends "a", then "b%20c".
    name.split("/").forEach{
        url = url.appendingPathComponent(it)
    }
    return url
}

private fun String.appendSegmentToPath(segment: String): String{
    return if (isNullOrEmpty()) {
        "/$segment"
    } else if (this.last() == '/') {
        "$this$segment"
    } else {
        "$this/$segment"
    }
}
/**
 * Returns the last path segment still percent-encoded, e.g. "/a/b%20c" gives "b%20c".
 */
fun URL.lastPathComponent(): String = File(path).name
