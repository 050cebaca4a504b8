/*
 * Checks file and network helpers: unzip with its check on entry paths, URL.download with its
 * status handling and cancellation, HashCreator, memory-mapped reads and ProgressInputStream.
 * Progress is a ProgressHandler that keeps the last progress value and, when asked, sets
 * isCanceled on the first report, which lets a test cancel a download midway. zip writes the given
 * name and text pairs into a fresh temp file for unzip to read.
 */
package de.ralrolix.kotlinutil

import com.sun.net.httpserver.HttpServer
import de.ralrolix.kotlinutil.io.ProgressInputStream
import de.ralrolix.kotlinutil.io.ReadOnlyMemoryMappedFile
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FilesAndNetworkTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Progress(val cancelOnProgress: Boolean = false) : ProgressHandler {
        override var progressValue: Float? = null
            set(value) {
                field = value
                if (cancelOnProgress) isCanceled = true
            }
        override var message: String? = null
        override var isCanceled = false
    }

    private fun zip(vararg entries: Pair<String, String>) = tmp.newFile().also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }

    @Test
    fun unzipExtractsEntriesAndRefusesOnesOutsideTheTarget() {
        val dir = tmp.newFolder("out")
        val progress = Progress()
        zip("a/b.txt" to "B", "c.txt" to "C").unzip(dir, progress)
        assertEquals("B", File(dir, "a/b.txt").readText())
        assertEquals("C", File(dir, "c.txt").readText())
        // With two entries the last reported value is 0.5.
        assertEquals(0.5f, progress.progressValue)

        // An entry starting with ../ would land outside dir, so unzip throws instead and writes
        // nothing beside dir.
        assertThrows(SecurityException::class.java) { zip("../evil.txt" to "X").unzip(dir, Progress()) }
        assertFalse(File(tmp.root, "evil.txt").exists())
    }

    @Test
    fun downloadFromLocalServer() {
        val body = ByteArray(100_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val status = mapOf("/data.bin" to 200, "/missing" to 404)[exchange.requestURI.path] ?: 500
            // A length is declared only for status 200; -1 sends no body.
            exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val base = URL("http://127.0.0.1:${server.address.port}/")
            val dir = tmp.newFolder("downloads")
            val target = File(dir, "map.zip")
            val progress = Progress()
            // All 100000 bytes arrive in the target, and progress ends at 1.
            URL(base, "data.bin").download(target, progress)
            assertArrayEquals(body, target.readBytes())
            assertEquals(1f, progress.progressValue)

            // A missing file is told apart from other failures.
            assertThrows(FileNotFoundException::class.java) { URL(base, "missing").download(target, Progress()) }
            // Statuses other than 200 and 404 give an IOException that names the code.
            val error = assertThrows(IOException::class.java) { URL(base, "broken").download(target, Progress()) }
            assertEquals("HTTP status code: 500", error.message)

            URL(base, "data.bin").download(target, Progress(cancelOnProgress = true))
            // Canceling leaves neither a temp file nor the target, not even the map.zip kept from
            // the earlier download.
            assertEquals(emptyList<String>(), dir.list()!!.toList())

            // A base name shorter than the three characters of a temp file's prefix.
            URL(base, "data.bin").download(File(dir, "15.zip"), Progress())
            assertArrayEquals(body, File(dir, "15.zip").readBytes())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun hashCreator() {
        val abcHash = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"
        val hashCreator = HashCreator()
        // A null string and a missing file add nothing, and the second hash equals the first, so
        // no state from before getHash carries into the next result.
        hashCreator.handleString(null)
        hashCreator.handleString("abc")
        assertEquals(abcHash, hashCreator.getHash())
        hashCreator.handleFile(File(tmp.root, "missing"))
        hashCreator.handleFile(tmp.newFile().apply { writeText("abc") })
        assertEquals(abcHash, hashCreator.getHash())
    }

    @Test
    fun readOnlyMemoryMappedFile() {
        val file = tmp.newFile()
        DataOutputStream(file.outputStream()).use {
            it.writeInt(0x12345678)
            it.writeLong(-2L)
            it.writeDouble(1.5)
            it.writeShort(-3)
        }
        // DataOutputStream writes big-endian, so the reads use that order: 4 + 8 + 8 + 2 = 22
        // bytes, the double at offset 4 + 8 = 12, and byte 0 is the top byte of the int.
        val mapped = ReadOnlyMemoryMappedFile(file)
        val access = mapped.createAccess()
        assertEquals(0x12345678, access.readInt())
        assertEquals(-2L, access.readLong())
        assertEquals(1.5, access.readDouble(), 0.0)
        assertEquals((-3).toShort(), access.readShort())
        assertEquals(22L, access.position)
        assertEquals(1.5, mapped.getDouble(12), 0.0)
        assertEquals(0x12, mapped.getUnsignedByte(0))
    }

    @Test
    fun progressInputStream() {
        val reported = mutableListOf<Float>()
        val stream = ProgressInputStream(ByteArray(100).inputStream(), { reported += it })
        // Over 100 bytes: reading 40 reports 0.4, skipping 20 reports 0.6, reset returns to the
        // mark at 40 and reports 0.4, and reading the rest reports 1.
        stream.read(ByteArray(40))
        stream.mark(100)
        stream.skip(20)
        stream.reset()
        stream.readBytes()
        assertEquals(listOf(0.4f, 0.6f, 0.4f, 1f), reported)
        val unknownSize = mutableListOf<Float>()
        // Given 0 as the size, progress is reported as −1.
        ProgressInputStream(ByteArray(10).inputStream(), { unknownSize += it }, 0).read()
        assertEquals(listOf(-1f), unknownSize)
    }
}
