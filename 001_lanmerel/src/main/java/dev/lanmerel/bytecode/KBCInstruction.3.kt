package dev.lanmerel.bytecode

/**
 * Sealed, so a `when` over instructions is exhaustive without `else`, and adding a subclass stops
 * such `when`s compiling until they handle it.
 */
sealed class KBCInstruction {

    data object Nop : KBCInstruction() {
        override val opcode: Byte get() = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    data object Breakpoint : KBCInstruction() {
        /**
         * `Byte` is signed, so -15 is the bit pattern 0xF1 (241 unsigned); any opcode above 127
         * must be written as a negative literal.
         */
        override val opcode: Byte get() = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    // -----------------------------------------------------------------------
    // Integer arithmetic
    // -----------------------------------------------------------------------

    data class SubInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        /**
         * As data classes, two instructions with the same registers compare equal and hash alike.
         */
        override val opcode: Byte get() = 17
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class MulInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 18
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class DivInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 19
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class ModInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 20
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class NegInt(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 21
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // -----------------------------------------------------------------------
    // Integer bitwise
    // -----------------------------------------------------------------------

    data class OrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 70
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class AndInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 71
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

}
