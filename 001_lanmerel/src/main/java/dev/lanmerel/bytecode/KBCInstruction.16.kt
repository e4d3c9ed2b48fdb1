package dev.lanmerel.bytecode

// Layouts used below:
//   N   none                      opcode
//   RR  two registers             opcode + R + R
sealed class KBCInstruction {

    /** No-op. layout [N] */
    data object Nop : KBCInstruction() {
        override val opcode: Byte = 0x00
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** End a try region. layout [N] */
    data object EndTry : KBCInstruction() {
        override val opcode: Byte = 0x38
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** Debugger breakpoint. layout [N] */
    data object Breakpoint : KBCInstruction() {
        /**
         * 0xF1 is an Int literal above Byte.MAX_VALUE, so toByte() is needed; it wraps to -15, and
         * code that decodes this opcode must compare signed bytes.
         */
        override val opcode: Byte = 0xF1.toByte()
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** Box the long in `src` into `dst`. layout [RR] */
    data class BoxLong(val dst: Int, val src: Int) : KBCInstruction() {
        /**
         * 0xA5 through 0xAB exceed 0x7F, so each needs toByte() and is stored negative, like
         * Breakpoint.
         */
        override val opcode: Byte = 0xA5.toByte()
        /**
         * dst goes before src, following the RR layout. Swapping the arguments would swap the two
         * registers in the encoded bytes, and the same order holds for every RR instruction below.
         */
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the float in `src` into `dst`. layout [RR] */
    data class UnboxFloat(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xA6.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the float in `src` into `dst`. layout [RR] */
    data class BoxFloat(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xA7.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the double in `src` into `dst`. layout [RR] */
    data class UnboxDouble(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xA8.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the double in `src` into `dst`. layout [RR] */
    data class BoxDouble(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xA9.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the boolean in `src` into `dst`. layout [RR] */
    data class UnboxBoolean(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xAA.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the boolean in `src` into `dst`. layout [RR] */
    data class BoxBoolean(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 0xAB.toByte()
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

}
