/*
 * Builds plain-text error reports with app and device details and POSTs them to the configured
 * endpoint on one background thread. handleError checks the filter, builds the report on the
 * caller's thread and queues the send. A failed send stores the report as a file in the app's
 * files directory. Each new instance first queues a pass that resends stored reports and deletes
 * those that are accepted.
 */
package de.ralrolix.androidutilkotlin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat

import de.ralrolix.kotlinutil.ServiceRegistry
import de.ralrolix.kotlinutil.appendingPathComponent

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.Executors

/**
 * Send exception reports with device information
 * @param endPointUrl should point to URL that supports POST
 * @param filter return true to send report as well, for debug builds could check for example BuildConfig.DEBUG
 */
class ErrorReporter(val context: Context, val endPointUrl: String, val filter: (Throwable) -> Boolean) {

    companion object {
        fun shared(): ErrorReporter {
            return ServiceRegistry[ErrorReporter::class]
        }
    }

    /**
     * One thread runs the sends one at a time in submission order, so the stored-report pass
     * queued in init runs before any report handled later.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val reportFilesDir = context.filesDir.appendingPathComponent("error-reports")

    /**
     * This runs after executor and reportFilesDir are set, because Kotlin initializes members in
     * declaration order; placed above them, it would use uninitialized fields.
     */
    init {
        // Start sending reports (if any)
        startSendingSavedReports()
    }

    /**
     * Handle exception and send to server if conditions are fulfilled
     */
    fun handleError(t: Throwable) {
        if (filter(t)) {
            // The report is built here rather than inside the task, so its date and stack trace
            // match the moment of the error.
            val report = createExceptionReport(t)
            executor.submit {
                try {
                    sendReport(report)
                } catch (e: Exception) {
                    Log.e(javaClass.name, "Error when sending error report", e)
                    saveReportToFile(report)
                }
            }
            Log.i(javaClass.name, "Handled error: $t")
        } else {
            Log.i(javaClass.name, "Filtered error: $t")
        }
    }

    private fun createExceptionReport(t: Throwable): String {
        val info = appPackageInfo()
        // Falls back to n/a when package info cannot be read; reportGroup later reads the text
        // after Version: from this line.
        val appVersionCode = if (info == null) "n/a" else PackageInfoCompat.getLongVersionCode(info).toInt().toString()
        return buildString {
            append("Exception occurred: $t\n")
            append("App package: ${info?.packageName.orNA()}\n")
            append("Version: ${info?.versionName.orNA()}/${appVersionCode}\n")
            append("OS version: ${Build.VERSION.RELEASE}(${Build.VERSION.SDK_INT})\n")
            append("Manufacturer/Brand/Model/Product: ${Build.MANUFACTURER}/${Build.BRAND}/${Build.MODEL}/${Build.PRODUCT}\n")
            append("Date: ${Date()}\n")
            append("Stack trace:\n")
            append(t.getStackTraceAsString())
        }
    }

    private fun Throwable.getStackTraceAsString(): String {
        val stringWriter = StringWriter()
        printStackTrace(PrintWriter(stringWriter))
        val cause = this.cause
        // Causes are added recursively, each under a Caused by: heading, so a chain of three
        // throwables yields two such headings.
        if (cause != null) {
            stringWriter.write("\nCaused by:\n")
            stringWriter.write(cause.getStackTraceAsString())
        }
        return stringWriter.toString()
    }

    private fun appPackageInfo(): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("AndroidUtil", "Error getting app package info", e)
            null
        }
    }

    @Throws(IOException::class)
    private fun sendReport(report: String) {
        val connection = (URL(endPointUrl).openConnection() as HttpURLConnection)
        // The status code is read inside try, so the finally block disconnects even when writing
        // the body or reading the response throws.
        val responseCode = try {
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            reportGroup(report)?.let { group ->
                connection.setRequestProperty("group", group)
            }
            connection.outputStream.write(report.toByteArray(Charset.forName("utf-8")))
            connection.outputStream.flush()
            connection.outputStream.close()
            connection.responseCode
        } finally {
            connection.disconnect()
        }
        // Any status outside 200..299, for example 500, raises IOException so that handleError
        // saves the report.
        if (responseCode !in 200..299) {
            throw IOException("Sending of report resulted in status code $responseCode")
        }
        Log.i(javaClass.name, "Successfully sent report")
    }

    private fun saveReportToFile(report: String) {
        reportFilesDir.mkdirs()
        val file = File(reportFilesDir, "report_${System.currentTimeMillis()}.txt")
        try {
            file.writeText(report)
        } catch (e: Exception) {
            Log.e(javaClass.name, "Failed to write report to file $file", e)
        }
    }

    private fun startSendingSavedReports() {
        executor.submit {
            // listFiles returns null when the directory does not exist yet; that case becomes an
            // empty array.
            for (file in reportFilesDir.listFiles { file ->
                    // Skip hidden files
                    !file.name.startsWith(".")
                } ?: arrayOf()) {
                if (file.exists()) {
                    try {
                        sendReport(file.readText())
                        // The file is deleted only after a successful send; on failure it stays
                        // for the next pass.
                        file.delete()
                    } catch (e: Exception) {
                        Log.e(javaClass.name, "Failed to send last crash report", e)
                    }
                }
            }
        }
    }
}

/**
 * Matches stack frame lines such as a tab, at, a.b.C.m(C.kt:42); group 1 captures class and
 * method, group 2 the file and line.
 */
val positionRegex = "[ \\t]+at ([^(]+)[(]([^)]+)[)].*".toRegex()

internal fun Any?.orNA(): String {
    return this?.toString() ?: "n/a"
}

/**
 * Create a string to group reports by.
 */
internal fun reportGroup(report: String): String? {
    // Example: the lines App package: my.app and Version: 1.2/34 plus the frame at
    // my.app.Main.run(Main.kt:42) give 1.2_34/Main.kt_42; substring(12) and substring(8) drop
    // exactly the two prefixes.
    val lines = report.lines()
    val appPackage = lines.firstOrNull { it.startsWith("App package:") }
        ?.substring(12)
        ?.trim()
        ?: return null
    val version = lines
        .firstOrNull { it.startsWith("Version:") }
        ?.substring(8)
        ?.trim()
        ?.replace('/', '_')
        ?: return null
    // Takes the first matching frame anywhere in the report, including frames listed after a
    // Caused by: heading.
    val sourcePosition = lines.map { sourcePosition(it, appPackage) }.filterNotNull().firstOrNull()
    return "$version/$sourcePosition"
}

private fun sourcePosition(reportLine: String, appPackage: String): String? {
    val result = positionRegex.matchEntire(reportLine) ?: return null
    val className = result.groupValues[1]
    val position = result.groupValues[2]
    // Frames whose class lies outside the app package, such as framework calls, are skipped.
    if (!className.startsWith(appPackage)) {
        return null
    }
    return position.replace(':', '_')
}
