package dev.lanmerel.bytecode

/**
 * Sealed, so subclasses stay in this package and module, and a when over instructions can be
 * exhaustive without an else branch.
 */
sealed class KBCInstruction {
    abstract val opcode: Byte
    abstract fun encode(): ByteArray

    data object Nop : KBCInstruction() {
        /**
         * Each subclass writes its opcode twice, once in the getter and once in the encode call;
         * changing one without the other makes opcode disagree with the encoded bytes.
         */
        override val opcode: Byte get() = 0x00
        override fun encode() = encodeNoArgs(0x00)
    }

    // --- Long Arithmetic ---
    data class AddLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x16
        override fun encode() = encodeThreeReg(0x16, dst, lhs, rhs)
    }
    data class SubLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x17
        override fun encode() = encodeThreeReg(0x17, dst, lhs, rhs)
    }
    data class MulLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x18
        override fun encode() = encodeThreeReg(0x18, dst, lhs, rhs)
    }

    // --- Bitwise & Shift Int ---
    data class XorInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x48
        override fun encode() = encodeThreeReg(0x48, dst, lhs, rhs)
    }
    data class ShlInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x49
        override fun encode() = encodeThreeReg(0x49, dst, lhs, rhs)
    }
    data class ShrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x4A
        override fun encode() = encodeThreeReg(0x4A, dst, lhs, rhs)
    }
    data class UshrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 0x4B
        override fun encode() = encodeThreeReg(0x4B, dst, lhs, rhs)
    }

    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 0x38
        override fun encode() = encodeNoArgs(0x38)
    }

    data object Breakpoint : KBCInstruction() {
        /**
         * 0xF1 is above Byte.MAX_VALUE, so toByte() wraps it to -15; the bare literal would not
         * compile as a Byte.
         */
        override val opcode: Byte get() = 0xF1.toByte()
        override fun encode() = encodeNoArgs(0xF1.toByte())
    }

}
