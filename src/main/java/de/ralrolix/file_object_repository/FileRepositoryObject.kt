/*
 * Stores objects as directories on disk: each object owns a directory, keeps named files in it,
 * and creates, finds or deletes child objects in sub-directories named by their ids. Files are
 * written through saveFile, which writes a temporary file and then renames it, so a partly written
 * file never carries the target name.
 */
package de.ralrolix.file_object_repository

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * An object stored as a folder: its files lie in [dir], its child objects in sub-folders of [dir]
 * named by their ids.
 */
class FileRepositoryObject(val dir: File, val id: String) {

    /**
     * A random UUID serves as both the id and the directory name.
     */
    fun createObject(): FileRepositoryObject = getOrCreateObject(UUID.randomUUID().toString())

    fun getObject(id: String): FileRepositoryObject? {
        val objectDir = File(dir, id)
        // A missing directory, or a plain file with that name, gives null.
        return if (objectDir.isDirectory) FileRepositoryObject(objectDir, id) else null
    }

    fun getOrCreateObject(id: String): FileRepositoryObject {
        val objectDir = File(dir, id)
        // mkdirs also creates this object's own directory if it is missing.
        objectDir.mkdirs()
        return FileRepositoryObject(objectDir, id)
    }

    fun deleteObject(id: String) {
        File(dir, id).deleteRecursively()
    }

    fun getFile(name: String): File = File(dir, name)

    /**
     * Returns null when the file does not exist.
     */
    fun openFile(name: String): InputStream? = getFile(name).takeIf { it.isFile }?.inputStream()

    /**
     * The data is written to a temporary file first, which replaces the file once complete.
     */
    fun saveFile(name: String, write: (OutputStream) -> Unit) {
        // The directory is created first, so saving works even after it was deleted or was never
        // created.
        dir.mkdirs()
        val tempFile = File(dir, "$name.tmp")
        tempFile.outputStream().use(write)
        // If the rename fails, the temp file is removed and an IOException is thrown.
        if (!tempFile.renameTo(getFile(name))) {
            tempFile.delete()
            throw java.io.IOException("Could not save $name")
        }
    }

    /**
     * reader() and toByteArray() both default to UTF-8, so text is loaded and saved in the same
     * encoding.
     */
    fun loadTextFile(name: String): String? = openFile(name)?.use { it.reader().readText() }

    fun saveTextFile(name: String, text: String) {
        saveFile(name) { it.write(text.toByteArray()) }
    }

    fun deleteFile(name: String) {
        getFile(name).delete()
    }
}
