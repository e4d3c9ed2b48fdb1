/*
 * Checks that KBCCodeBuffer writes big-endian values, appends encoded instructions, grows as bytes
 * are added and refuses patches past the written end. Its size must equal the length of
 * toByteArray().
 */
package dev.lanmerel.bytecode

import java.nio.ByteBuffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KBCCodeBufferTest {

    @Test
    fun `writes big-endian values and appends encoded instructions`() {
        val buffer = KBCCodeBuffer()
            .writeRaw(KBCOpcode.NOP)
            .writeByte(0x1FF)
            .writeShort(0x1234)
            .writeInt(0x0A0B0C0D)
            .writeLong(0x0102030405060708L)
            .write(KBCInstruction.Return(7))
        // writeByte(0x1FF) keeps only the low byte, so it reads back as -1. The short and wider
        // values come out most significant byte first. Return(7) gives its opcode byte followed by
        // the register 7.
        val expected = byteArrayOf(0, -1, 0x12, 0x34, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6, 7, 8, KBCOpcode.RETURN, 7)
        assertArrayEquals(expected, buffer.toByteArray())
        assertEquals(expected.size, buffer.size)
    }

    @Test
    fun `grows past its first 256 bytes and patches only what was written`() {
        val buffer = KBCCodeBuffer()
        // 100 ints make 400 bytes, which takes the buffer past its first 256 bytes.
        repeat(100) { buffer.writeInt(it) }
        // Offset 396 is the start of the last int written, so this overwrites the value 99.
        buffer.patchInt(396, -1)
        val bytes = ByteBuffer.wrap(buffer.toByteArray())
        assertEquals(400, bytes.capacity())
        // Only the first 99 ints keep their values, because the last one was patched.
        for (i in 0 until 99) assertEquals(i, bytes.getInt(i * 4))
        assertEquals(-1, bytes.getInt(396))
        // A four-byte patch at 397 would reach byte 400, one past the 400 bytes written, so it is
        // refused even though the buffer has grown.
        assertThrows<IllegalArgumentException> { buffer.patchInt(397, 0) }
    }
}
