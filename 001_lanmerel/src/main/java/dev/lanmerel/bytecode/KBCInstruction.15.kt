package dev.lanmerel.bytecode

/**
 * Each subclass fixes its own opcode byte and builds its encoding from it, so the operand layout
 * is decided per instruction.
 */
sealed class KBCInstruction {
    data object Nop : KBCInstruction() { override val opcode: Byte = 0; override fun encode() = encodeNoArgs(opcode) }
    data object EndTry : KBCInstruction() { override val opcode: Byte = 56; override fun encode() = encodeNoArgs(opcode) }
    /**
     * Kotlin Byte is signed, so opcodes from 128 up are written as negatives. Here -15 is 0xF1,
     * which is 241 unsigned.
     */
    data object Breakpoint : KBCInstruction() { override val opcode: Byte = -15; override fun encode() = encodeNoArgs(opcode) }

    // ── String operations ─────────────────────────────────────────────────

    data class StringLength(
        val dst: Int,
        val src: Int,
    ) : KBCInstruction() {
        /**
         * -111 is 0x91 (145 unsigned). The string operations take the consecutive values -111 to
         * -109.
         */
        override val opcode: Byte = -111
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    data class StringSubstr(
        val dst:      Int,
        val src:      Int,
        val startReg: Int,
        val endReg:   Int,
    ) : KBCInstruction() {
        override val opcode: Byte = -110
        override fun encode() = encodeFourReg(opcode, dst, src, startReg, endReg)
    }

    data class IntToString(
        val dst: Int,
        val src: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = -109
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // ── Cast ──────────────────────────────────────────────────────────────

    data class Cast(
        val dst:     Int,
        val src:     Int,
        val typeIdx: Int,
    ) : KBCInstruction() {
        /**
         * Cast and SafeCast have the same operand layout and differ only in opcode.
         */
        override val opcode: Byte = -96
        override fun encode() = encodeRegRegShort(opcode, dst, src, typeIdx)
    }

    data class SafeCast(
        val dst:     Int,
        val src:     Int,
        val typeIdx: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = -95
        override fun encode() = encodeRegRegShort(opcode, dst, src, typeIdx)
    }

    // ── Boxing / unboxing ─────────────────────────────────────────────────

    data class UnboxInt (val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = -94; override fun encode() = encodeTwoReg(opcode, dst, src) }
    data class BoxInt   (val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = -93; override fun encode() = encodeTwoReg(opcode, dst, src) }
    data class UnboxLong(val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = -92; override fun encode() = encodeTwoReg(opcode, dst, src) }
}
