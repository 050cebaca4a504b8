/*
 * Loads a whole file into memory as a row of ByteBuffers of at most 2^30 bytes each, heap or
 * direct according to direct, and serves big-endian reads of bytes, shorts, ints, longs, floats
 * and doubles from it. A long index is split into a chunk number from its upper bits and an offset
 * from its lower 30 bits. The get methods read at absolute indices, while Access implements
 * DataInput with its own position, so several cursors can read the same buffers independently.
 */
package de.ralrolix.kotlinutil.io

import java.io.DataInput
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.Channels
import kotlin.math.min

private const val CHUNK_SHIFT = 30
private const val CHUNK_SIZE = 1L shl CHUNK_SHIFT
/**
 * With a shift of 30, index 3221225473 (3 times 2^30 plus 1) lands in chunk 3 at offset 1;
 * CHUNK_SIZE is 2^30, which still fits an Int.
 */
private const val CHUNK_MASK = CHUNK_SIZE - 1L

class ReadOnlyMemoryMappedFile(file: File, direct: Boolean = false) {
    private var byteBuffers: Array<ByteBuffer>

    init {
        // The file content is held in chunks of at most CHUNK_SIZE bytes
        val bufferList = ArrayList<ByteBuffer>()
        file.inputStream().use { fileInputStream ->
            val readableByteChannel = Channels.newChannel(fileInputStream)
            var remaining: Long = file.length()

            while (remaining > 0) {
                // Every chunk is full except the last, which takes what is left, e.g. a file of
                // 2^30 + 10 bytes gives one full chunk and one of 10 bytes.
                val size: Int = min(remaining, CHUNK_SIZE).toInt()
                val byteBuffer = if (direct) ByteBuffer.allocateDirect(size) else ByteBuffer.allocate(size)
                var read: Int

                // The channel returns 0 once the buffer has no room left and -1 at end of stream,
                // and either ends the filling of this chunk. Buffers are never flipped because
                // reads use the absolute get(int), which ignores the buffer position.
                do {
                    read = readableByteChannel.read(byteBuffer)
                    if (read > 0) remaining -= read
                } while (read > 0)

                bufferList.add(byteBuffer)
            }
        }

        byteBuffers = bufferList.toTypedArray()
    }

    inner class Access: DataInput {
        /**
         * Index of the next byte a DataInput read takes; it starts at 0 and can be set directly to
         * seek.
         */
        var position: Long = 0

        override fun readFully(b: ByteArray) {
            return readFully(b, 0, b.size)
        }

        override fun readFully(b: ByteArray, off: Int, len: Int) {
            for (i in 0 until len) {
                b[off + i] = readByte()
            }
        }

        /**
         * Moves the cursor without checking the file length and always reports all n bytes
         * skipped; a position past the end fails only on the next read.
         */
        override fun skipBytes(n: Int): Int {
            position += n
            return n
        }


        /**
         * Uses the same chunk and offset split as getByte, then advances; reading past the last
         * byte throws an index exception.
         */
        override fun readByte() = byteBuffers[(position shr CHUNK_SHIFT).toInt()].get((position and CHUNK_MASK).toInt()).also { ++position }
        /**
         * Masking turns a signed byte such as -1 into 255, so the composite reads below do not
         * spread sign bits.
         */
        override fun readUnsignedByte(): Int = readByte().toInt() and 0xFF
        override fun readShort(): Short = ((readUnsignedByte() shl 8) + readUnsignedByte()).toShort()
        override fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) + readUnsignedByte()
        override fun readChar(): Char = ((readUnsignedByte() shl 8) + readUnsignedByte()).toChar()
        override fun readInt(): Int {
            val ch1 = readUnsignedByte()
            val ch2 = readUnsignedByte()
            val ch3 = readUnsignedByte()
            val ch4 = readUnsignedByte()
            // The first byte is most significant, e.g. bytes 0x12, 0x34, 0x56, 0x78 give
            // 0x12345678.
            return (ch1 shl 24) or (ch2 shl 16) or (ch3 shl 8) or (ch4)
        }
        override fun readLong(): Long {
            val ch1: Int = readUnsignedByte()
            val ch2: Int = readUnsignedByte()
            val ch3: Int = readUnsignedByte()
            val ch4: Int = readUnsignedByte()
            val ch5: Int = readUnsignedByte()
            val ch6: Int = readUnsignedByte()
            val ch7: Int = readUnsignedByte()
            val ch8: Int = readUnsignedByte()
            // Each byte becomes a Long before shifting, because an Int shift takes its distance
            // modulo 32 and a shift of 56 would land at bit 24.
            return (ch1.toLong() shl 56) or
                (ch2.toLong() shl 48) or
                (ch3.toLong() shl 40) or
                (ch4.toLong() shl 32) or
                (ch5.toLong() shl 24) or
                (ch6.toLong() shl 16) or
                (ch7.toLong() shl 8) or
                (ch8.toLong())
        }
        override fun readFloat(): Float = Float.fromBits(readInt())
        override fun readDouble(): Double = Double.fromBits(readLong())
        override fun readBoolean(): Boolean = readByte() != 0.toByte()
        /**
         * Line and modified UTF-8 reads are not supported and always throw.
         */
        override fun readLine(): String? {
            throw UnsupportedOperationException()
        }
        override fun readUTF(): String {
            throw UnsupportedOperationException()
        }
    }

    fun createAccess() = Access()

    fun getByte(index: Long) = byteBuffers[(index shr CHUNK_SHIFT).toInt()].get((index and CHUNK_MASK).toInt())
    fun getUnsignedByte(index: Long) = getByte(index).toInt() and 0xFF
    fun getUByte(index: Long) = getByte(index).toUByte()

    /**
     * Same big-endian composition as Access, but at an absolute index and without moving any
     * cursor.
     */
    fun getShort(index: Long) = ((getUnsignedByte(index) shl 8) + getUnsignedByte(index + 1)).toShort()

    fun getInt(index: Long): Int {
        val ch1 = getUnsignedByte(index)
        val ch2 = getUnsignedByte(index + 1)
        val ch3 = getUnsignedByte(index + 2)
        val ch4 = getUnsignedByte(index + 3)
        return (ch1 shl 24) or (ch2 shl 16) or (ch3 shl 8) or (ch4)
    }

    fun getLong(index: Long): Long {
        val ch1: Int = getUnsignedByte(index)
        val ch2: Int = getUnsignedByte(index + 1)
        val ch3: Int = getUnsignedByte(index + 2)
        val ch4: Int = getUnsignedByte(index + 3)
        val ch5: Int = getUnsignedByte(index + 4)
        val ch6: Int = getUnsignedByte(index + 5)
        val ch7: Int = getUnsignedByte(index + 6)
        val ch8: Int = getUnsignedByte(index + 7)
        return (ch1.toLong() shl 56) or
            (ch2.toLong() shl 48) or
            (ch3.toLong() shl 40) or
            (ch4.toLong() shl 32) or
            (ch5.toLong() shl 24) or
            (ch6.toLong() shl 16) or
            (ch7.toLong() shl 8) or
            (ch8.toLong())
    }

    fun getFloat(index: Long) = getInt(index).let(Float::fromBits)
    fun getDouble(index: Long) = getLong(index).let(Double::fromBits)

    /**
     * After this, every get method and every Access read indexes an empty array and throws
     * ArrayIndexOutOfBoundsException.
     */
    fun dispose() {
        byteBuffers = arrayOf()
    }
}
