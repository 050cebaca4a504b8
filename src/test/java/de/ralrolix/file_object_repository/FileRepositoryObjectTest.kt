/*
 * Stores named objects as directories of files under a root, created or fetched by id, with files
 * written as text or through a stream, read back, and deleted one at a time or with the whole
 * object. Saving info.json a second time replaces the first version. The directory listing
 * afterwards holds exactly the two saved names.
 */
package de.ralrolix.file_object_repository

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileRepositoryObjectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun saveLoadAndDelete() {
        val repository = FileRepositoryObject(tmp.root, "usertracks")
        val item = repository.getOrCreateObject("t1")
        item.saveTextFile("info.json", "{}")
        item.saveTextFile("info.json", "{\"a\":1}")
        item.saveFile("track.gpx") { it.write(byteArrayOf(1, 2)) }

        val loaded = repository.getObject("t1")!!
        assertEquals("{\"a\":1}", loaded.loadTextFile("info.json"))
        assertArrayEquals(byteArrayOf(1, 2), loaded.openFile("track.gpx")!!.use { it.readBytes() })
        assertEquals(setOf("info.json", "track.gpx"), loaded.dir.list()!!.toSet())

        loaded.deleteFile("info.json")
        assertNull(loaded.loadTextFile("info.json"))
        repository.deleteObject("t1")
        assertNull(repository.getObject("t1"))
    }
}
