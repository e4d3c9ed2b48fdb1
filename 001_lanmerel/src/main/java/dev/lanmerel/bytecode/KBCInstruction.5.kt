package dev.lanmerel.bytecode

sealed class KBCInstruction {

    /** No operation */
    data object Nop : KBCInstruction() {
        /**
         * A data object is a single instance, so every Nop compares equal and always encodes to
         * the same bytes.
         */
        override val opcode: Byte = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    /** End exception handling region */
    data object EndTry : KBCInstruction() {
        override val opcode: Byte = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    /** Software breakpoint */
    data object Breakpoint : KBCInstruction() {
        /**
         * Kotlin Byte is signed, so -15 is the two's-complement bit pattern 0xF1, or 241 when read
         * unsigned.
         */
        override val opcode: Byte = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    /** Signed 64-bit integer division */
    data class DivLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 25
        /**
         * Operands are passed as dst, lhs, rhs, so swapping lhs and rhs changes the quotient.
         */
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** Signed 64-bit integer remainder */
    data class ModLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 26
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** Signed 64-bit integer negation: dst = -src */
    data class NegLong(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 27
        /**
         * Uses the two-register form, so only dst and src are encoded.
         */
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    /** 32-bit float addition */
    data class AddFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 28
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float subtraction */
    data class SubFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 29
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float multiplication */
    data class MulFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 30
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float division */
    data class DivFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = 31
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

}
