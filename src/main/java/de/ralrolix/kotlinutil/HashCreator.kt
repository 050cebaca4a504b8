/*
 * Feeds strings and file contents, in call order, into one SHA-256 digest and returns it as
 * uppercase hex. Null inputs and missing files add nothing. MessageDigest.digest resets the state,
 * so getHash ends one hash.
 */
package de.ralrolix.kotlinutil

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class HashCreator {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun handleString(s: String?) {
        if (s == null) return
        digest.update(s.toByteArray(Charsets.UTF_8))
    }

    fun handleFile(f: File?) {
        if (f == null || !f.exists()) return
        FileInputStream(f).use { fis ->
            val buffer = ByteArray(32768)
            while (true) {
                // read returns -1 at end of stream, which ends the loop.
                val read = fis.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
            fis.read(buffer)
        }
    }

    fun getHash(): String = digest.digest().toHex()

    private fun ByteArray.toHex(): String {
        // Two uppercase hex digits per byte, so a SHA-256 hash gives 64 characters.
        val sb = StringBuilder()
        forEach { b ->
            sb.append("%02X".format(b))
        }
        return sb.toString()
    }
}
