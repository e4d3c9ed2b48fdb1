package dev.lanmerel.bytecode

/**
 * Each subclass pairs a fixed one-byte opcode with the encode helper matching its operand count.
 * No two opcodes shown here are the same.
 */
sealed class KBCInstruction {

    // -- Misc --

    data object Nop : KBCInstruction() {
        override val opcode: Byte get() = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    // -- Exception --

    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    // -- Debugging --

    data object Breakpoint : KBCInstruction() {
        /**
         * Byte is signed, so this opcode is written as a negative literal. Its bit pattern equals
         * 241 unsigned.
         */
        override val opcode: Byte get() = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    // -- Load --

    data class LoadUnit(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = 9
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class Move(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 10
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // -- Double arithmetic --

    data class AddDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 11
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /**
     * lhs and rhs reach the encoder in declared order, which matters here and for DivDouble.
     */
    data class SubDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 12
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class MulDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 13
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class DivDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 14
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // -- Int arithmetic --

    data class AddInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = 16
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

}
