package dev.lanmerel.bytecode

import java.nio.ByteBuffer

/**
 * Each subclass fixes one opcode byte; in the encodings written out here it is the first byte,
 * followed by the operands.
 */
sealed class KBCInstruction {

    abstract val opcode: Byte

    /** Encodes this instruction into a ByteArray. */
    abstract fun encode(): ByteArray

    // ── MOVE / CONST ──────────────────────────────────────────────────────────

    data object Nop : KBCInstruction() {
        override val opcode: Byte get() = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    data class LoadInt(val dst: Int, val value: Int) : KBCInstruction() {
        override val opcode: Byte get() = 1
        override fun encode() = encodeRegInt(opcode, dst, value)
    }

    data class LoadLong(val dst: Int, val value: Long) : KBCInstruction() {
        override val opcode: Byte get() = 2
        override fun encode(): ByteArray {
            // The layout is the opcode, the register, then 8 value bytes, 10 bytes in all.
            val buf = ByteArray(2 + 8)
            // Only the low 8 bits of dst are kept, so register 300 is written as 44.
            buf[0] = opcode; buf[1] = dst.toByte()
            // ByteBuffer defaults to big-endian, so the most significant byte lands at index 2.
            ByteBuffer.wrap(buf, 2, 8).putLong(value)
            return buf
        }
    }

    data class LoadFloat(val dst: Int, val value: Float) : KBCInstruction() {
        override val opcode: Byte get() = 3
        override fun encode(): ByteArray {
            val buf = ByteArray(2 + 4)
            buf[0] = opcode; buf[1] = dst.toByte()
            // The float is stored as its IEEE 754 bit pattern, so -0.0 keeps its sign.
            ByteBuffer.wrap(buf, 2, 4).putInt(value.toBits())
            return buf
        }
    }

    data class LoadDouble(val dst: Int, val value: Double) : KBCInstruction() {
        override val opcode: Byte get() = 4
        override fun encode(): ByteArray {
            val buf = ByteArray(2 + 8)
            buf[0] = opcode; buf[1] = dst.toByte()
            ByteBuffer.wrap(buf, 2, 8).putLong(value.toBits())
            return buf
        }
    }

    data class LoadBoolTrue(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = 5
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadBoolFalse(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = 6
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadNull(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = 7
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadString(val dst: Int, val poolIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = 8
        override fun encode() = encodeRegShort(opcode, dst, poolIdx)
    }

    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    data object Breakpoint : KBCInstruction() {
        /**
         * Read as an unsigned byte, this opcode is 241 (0xF1).
         */
        override val opcode: Byte get() = -15
        override fun encode() = encodeNoArgs(opcode)
    }

}
