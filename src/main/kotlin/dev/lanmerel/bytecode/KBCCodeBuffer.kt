/*
 * Collects encoded bytes in a growable array, writing instructions and big-endian integers at a
 * cursor that only moves forward. Each write method first reserves room, then advances the cursor,
 * and returns the buffer so calls can be chained. patchInt overwrites four bytes that were already
 * written and leaves the cursor where it is. toByteArray returns a copy trimmed to the written
 * length.
 */
package dev.lanmerel.bytecode

/**
 * Dynamically-growing byte buffer for instruction encoding.
 * Handles all emit-side operations (write instructions, integers, shorts, etc.).
 */
class KBCCodeBuffer {
    private var data = ByteArray(INITIAL_CAPACITY)
    private var pos = 0

    private fun ensureCapacity(needed: Int) {
        if (pos + needed > data.size) {
            // The array at least doubles. For example, size 256 with pos 250 and 8 bytes needed
            // becomes 512, while a 600-byte write at pos 0 on a 256 array goes straight to 600.
            val newSize = maxOf(data.size * 2, pos + needed)
            data = data.copyOf(newSize)
        }
    }

    fun write(instruction: KBCInstruction): KBCCodeBuffer {
        val bytes = instruction.encode()
        ensureCapacity(bytes.size)
        bytes.copyInto(data, pos)
        pos += bytes.size
        return this
    }

    fun writeRaw(opcode: Byte): KBCCodeBuffer {
        ensureCapacity(1)
        data[pos++] = opcode
        return this
    }

    fun writeByte(value: Int): KBCCodeBuffer {
        ensureCapacity(1)
        data[pos++] = value.toByte()
        return this
    }

    fun writeShort(value: Int): KBCCodeBuffer {
        ensureCapacity(2)
        // The most significant byte comes first, and only the low 16 bits are kept, so 0x12345 is
        // written as 0x23 then 0x45.
        data[pos++] = (value shr 8).toByte()
        data[pos++] = value.toByte()
        return this
    }

    fun writeInt(value: Int): KBCCodeBuffer {
        ensureCapacity(4)
        data[pos++] = (value shr 24).toByte()
        data[pos++] = (value shr 16).toByte()
        data[pos++] = (value shr 8).toByte()
        data[pos++] = value.toByte()
        return this
    }

    fun writeLong(value: Long): KBCCodeBuffer {
        ensureCapacity(8)
        data[pos++] = (value shr 56).toByte()
        data[pos++] = (value shr 48).toByte()
        data[pos++] = (value shr 40).toByte()
        data[pos++] = (value shr 32).toByte()
        data[pos++] = (value shr 24).toByte()
        data[pos++] = (value shr 16).toByte()
        data[pos++] = (value shr 8).toByte()
        data[pos++] = value.toByte()
        return this
    }

    val size: Int
        get() = pos

    fun patchInt(offset: Int, value: Int): KBCCodeBuffer {
        // Only bytes already written can be patched, and size stays unchanged.
        require(offset + 4 <= pos) { "Patch offset $offset + 4 exceeds buffer size $pos" }
        data[offset] = (value shr 24).toByte()
        data[offset + 1] = (value shr 16).toByte()
        data[offset + 2] = (value shr 8).toByte()
        data[offset + 3] = value.toByte()
        return this
    }

    fun toByteArray(): ByteArray = data.copyOf(pos)

    private companion object {
        const val INITIAL_CAPACITY = 256
    }
}
