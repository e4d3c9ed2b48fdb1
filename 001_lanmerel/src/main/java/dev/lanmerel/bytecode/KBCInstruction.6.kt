package dev.lanmerel.bytecode

/**
 * Being sealed, every subclass lives in this module, so a when over KBCInstruction can be
 * exhaustive; adding an instruction makes such whens fail to compile until they handle it.
 */
sealed class KBCInstruction {

    abstract val opcode: Byte
    abstract fun encode(): ByteArray

    /**
     * As a data object, toString prints just "Nop" and all references compare equal.
     */
    data object Nop  : KBCInstruction() {
        override val opcode: Byte = 0
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }
    data object EndTry : KBCInstruction() {
        override val opcode: Byte = 56
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }
    data object Breakpoint : KBCInstruction() {
        /**
         * Kotlin's Byte is signed, so -15 is the bit pattern 0xF1 (241 read unsigned); any opcode
         * above 127 has to be written as a negative value.
         */
        override val opcode: Byte = -15
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    // ── Comparison (3-reg: dst = cmp(lhs, rhs)) ───────────────────────────────────

    data class CmpEq      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {

        override val opcode: Byte = 32
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpNeq     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 33
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpLt      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        /**
         * lhs and rhs are passed in constructor order, which matters for the ordered comparisons
         * CmpLt through CmpGte.
         */
        override val opcode: Byte = 34
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpLte     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 35
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpGt      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 36
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpGte     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 37
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpRefEq   (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 38
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }

}
