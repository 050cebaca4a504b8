@file:JvmName("ErrorReporterKt")

package de.ralrolix.androidutilkotlin

/**
 * Matches frames like "\tat a.b.C.m(C.kt:42)". Group 1 is the qualified method, group 2 the
 * position.
 */
val positionRegex = "[ \\t]+at ([^(]+)[(]([^)]+)[)].*".toRegex()

internal fun Any?.orNA(): String {
    return this?.toString() ?: "n/a"
}

/**
 * Create a string to group reports by.
 */
internal fun reportGroup(report: String): String? {
    val lines = report.lines()
    // 12 is the length of the "App package:" prefix.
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
    // Uses the first frame from the app's package, e.g. "1.2_34/C.kt_42". With no such frame it
    // gives "null".
    val sourcePosition = lines.map { sourcePosition(it, appPackage) }.filterNotNull().firstOrNull()
    return "$version/$sourcePosition"
}

private fun sourcePosition(reportLine: String, appPackage: String): String? {
    val result = positionRegex.matchEntire(reportLine) ?: return null
    val className = result.groupValues[1]
    val position = result.groupValues[2]
    if (!className.startsWith(appPackage)) {
        return null
    }
    return position.replace(':', '_')
}
