package dev.lanmerel.bytecode

sealed class KBCInstruction {

    data object Nop : KBCInstruction() {
        override val opcode: Byte = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    data object EndTry : KBCInstruction() {
        override val opcode: Byte = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    data object Breakpoint : KBCInstruction() {
        /**
         * As a signed byte, -15 is written as 0xF1.
         */
        override val opcode: Byte = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    data class Instanceof(val dst: Int, val obj: Int, val typeIdx: Int) : KBCInstruction() {
        override val opcode: Byte = 69
        override fun encode() = encodeRegRegShort(opcode, dst, obj, typeIdx)
    }

    // Layout: opcode, dst, fnIdx as big-endian short, arg count, one byte per arg register.
    data class CallFunction(val dst: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = 76
        override fun encode(): ByteArray {
            // The header is 5 bytes, so three arg registers give an 8-byte instruction.
            val b = ByteArray(5 + args.size)
            b[0] = opcode; b[1] = dst.toByte()
            // The high byte comes first: fnIdx 300 gives 0x01 then 0x2C. Only the low 16 bits are
            // kept.
            b[2] = (fnIdx shr 8).toByte(); b[3] = fnIdx.toByte()
            // toByte keeps only the low 8 bits, so counts and registers above 255 wrap.
            b[4] = args.size.toByte()
            encodeVarArgs(b, 5, args)
            return b
        }
    }

    /**
     * Same layout as CallFunction; only the opcode differs.
     */
    data class CallFunctionSuspend(val dst: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = 77
        override fun encode(): ByteArray {
            val b = ByteArray(5 + args.size)
            b[0] = opcode; b[1] = dst.toByte()
            b[2] = (fnIdx shr 8).toByte(); b[3] = fnIdx.toByte()
            b[4] = args.size.toByte()
            encodeVarArgs(b, 5, args)
            return b
        }
    }

    // Each field is written as a (field ordinal, value register) byte pair.
    data class NewData(val dst: Int, val typeIdx: Int, val fields: List<Pair<Int, Int>>) : KBCInstruction() {
        override val opcode: Byte = 78
        override fun encode(): ByteArray {
            // Two bytes per field after a 5-byte header, so two fields give 9 bytes.
            val b = ByteArray(5 + fields.size * 2)
            b[0] = opcode; b[1] = dst.toByte()
            b[2] = (typeIdx shr 8).toByte(); b[3] = typeIdx.toByte()
            b[4] = fields.size.toByte()
            var i = 5
            fields.forEach { (fi, vr) -> b[i++] = fi.toByte(); b[i++] = vr.toByte() }
            return b
        }
    }

    data class CopyData(val dst: Int, val src: Int, val overrides: List<Pair<Int, Int>>) : KBCInstruction() {
        override val opcode: Byte = 79
        override fun encode(): ByteArray {
            // There is no type index here, so the header is only 4 bytes before the override
            // pairs.
            val b = ByteArray(4 + overrides.size * 2)
            b[0] = opcode; b[1] = dst.toByte(); b[2] = src.toByte()
            b[3] = overrides.size.toByte()
            var i = 4
            overrides.forEach { (fi, vr) -> b[i++] = fi.toByte(); b[i++] = vr.toByte() }
            return b
        }
    }

}
