/*
 * Extension helpers on java.io.File for building sibling and renamed paths, measuring and
 * searching directory trees, and turning a path into parts relative to a base. relativeTo relies
 * on pathComponents, and uniqueFile and withSuffix share extensionIncludingDot so names without an
 * extension gain no stray dot. The search helpers sort their results by file name only.
 */
package de.ralrolix.kotlinutil

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

fun File.appendingPathComponent(name: String): File = File(this, name)

fun File.sibling(name: String): File = parentFile?.appendingPathComponent(name) ?: File(name)

fun File.inputStreamOrNull(): InputStream? = if (exists()) FileInputStream(this) else null

/**
 * Adds up the lengths of regular files reached by walk; a plain file yields its own length.
 */
fun File.calculateSize(): Long {
    if (!exists()) return 0L
    return walk()
        .filter { it.isFile }
        .fold(0L) { acc, file -> acc + file.length() }
}

/**
 * Each candidate is built from the original name, e.g. report.txt gives report-1.txt, then
 * report-2.txt, never report-1-2.txt.
 */
fun File.uniqueFile(): File {
    var candidate = this
    var counter = 1
    while (candidate.exists()) {
        candidate = File(parentFile, "${nameWithoutExtension}-${counter}${extensionIncludingDot()}")
        counter++
    }
    return candidate
}

private fun File.extensionIncludingDot(): String {
    val ext = extension
    return if (ext.isEmpty()) ext else ".$ext"
}

/**
 * Matches the base's components as a prefix: /a/b/c against /a gives b/c, a non-prefix base
 * returns this unchanged, and an equal path returns null.
 */
fun File.relativeTo(directory: File): File? {
    val parts = pathComponents()
    val baseParts = directory.pathComponents()
    var index = 0
    while (index < baseParts.size) {
        if (index >= parts.size || parts[index] != baseParts[index]) {
            return this
        }
        index++
    }
    var relative: File? = null
    while (index < parts.size) {
        relative = File(relative, parts[index])
        index++
    }
    return relative
}

/**
 * Builds names from the outermost parent down to this file by prepending while climbing
 * parentFile.
 */
fun File.pathComponents(): List<String> {
    val comps = mutableListOf<String>()
    var current: File? = this
    while (current != null) {
        comps.add(0, current.name)
        current = current.parentFile
    }
    return comps
}

/**
 * Suffix matching ignores case, and the starting file itself is included if it is a matching file.
 */
fun File.filesWithAnySuffix(suffixes: List<String>): List<File> {
    val result = mutableListOf<File>()
    walkTopDown().forEach { f ->
        if (f.isFile && suffixes.any { f.name.endsWith(it, ignoreCase = true) }) {
            result.add(f)
        }
    }
    if (result.size > 1) result.sortBy { it.name }
    return result
}

/**
 * Unlike filesWithAnySuffix, the starting file is skipped even when the filter accepts it.
 */
fun File.filesMatching(filter: (File) -> Boolean): List<File> {
    val list = mutableListOf<File>()
    walkTopDown().forEach { candidate ->
        if (candidate != this && filter(candidate)) {
            list.add(candidate)
        }
    }
    if (list.size > 1) list.sortBy { it.name }
    return list
}

/**
 * Looks only at direct children; a null listFiles result becomes an empty list.
 */
fun File.listFilesMatching(filter: (File) -> Boolean): List<File> =
    listFiles()?.filter(filter)?.sortedBy { it.name } ?: emptyList()

/**
 * Inserts before the extension: photo.jpg with "_small" gives photo_small.jpg.
 */
fun File.withSuffix(suffix: String): File =
    File(parentFile, "$nameWithoutExtension$suffix${extensionIncludingDot()}")

fun File.withExtension(extension: String): File =
    File(parentFile, "$nameWithoutExtension.$extension")

fun String.writeTo(file: File) {
    file.writeText(this)
}
