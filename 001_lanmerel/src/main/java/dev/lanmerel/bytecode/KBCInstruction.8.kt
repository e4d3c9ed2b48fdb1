package dev.lanmerel.bytecode

sealed class KBCInstruction {

    abstract val opcode: Byte

    abstract fun encode(): ByteArray


    data object Nop            : KBCInstruction() { override val opcode: Byte = 0;   override fun encode() = encodeNoArgs(opcode) }
    /**
     * Read as an unsigned byte, -15 is 0xF1.
     */
    data object Breakpoint     : KBCInstruction() { override val opcode: Byte = -15; override fun encode() = encodeNoArgs(opcode) }

    data class TryCatch(val handlerPC: Int, val exceptionTypeIdx: Int) : KBCInstruction() {
        override val opcode: Byte = 55
        override fun encode() = encodeIntShort(opcode, handlerPC, exceptionTypeIdx)
    }
    data object EndTry : KBCInstruction() { override val opcode: Byte = 56; override fun encode() = encodeNoArgs(opcode) }

    // ── Object model ──────────────────────────────────────────────────────

    /** dst = new instance of class [classIdx] */
    data class NewInstance(val dst: Int, val classIdx: Int) : KBCInstruction() {
        override val opcode: Byte = 64
        override fun encode() = encodeRegShort(opcode, dst, classIdx)
    }
    /** dst = obj.field index[fieldIdx] */
    data class GetField(val dst: Int, val obj: Int, val fieldIdx: Int) : KBCInstruction() {
        override val opcode: Byte = 65
        override fun encode() = encodeRegRegShort(opcode, dst, obj, fieldIdx)
    }
    /** obj.field index[fieldIdx] = src */
    data class SetField(val obj: Int, val fieldIdx: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = 66
        override fun encode() = encodeRegShortReg(opcode, obj, fieldIdx, src)
    }
    /**
     * Virtual method dispatch.
     *   methodIdx = method index, encoded as a big-endian short.
     *   args      = register indices of actual arguments (the receiver [obj] is encoded separately).
     */
    data class InvokeVirtual(val dst: Int, val obj: Int, val methodIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = 67
        override fun encode(): ByteArray {
            // Layout is opcode, dst, obj, methodIdx as two bytes, the argument count, then one
            // byte per argument register. Two args give 8 bytes.
            val buf = ByteArray(1 + 5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = obj.toByte()
            // High byte first, so methodIdx 0x0102 is written as 0x01, 0x02. Bits above the low 16
            // are not written.
            buf[3] = (methodIdx shr 8).toByte(); buf[4] = methodIdx.toByte()
            // The count takes one byte, and the argument registers start right after it at offset
            // 6.
            buf[5] = args.size.toByte()
            encodeVarArgs(buf, 6, args)
            return buf
        }
    }
    /**
     * Static / top-level method call.
     *   classIdx  = class index, encoded as a big-endian short
     *   methodIdx = method index, encoded as a big-endian short
     */
    data class InvokeStatic(val dst: Int, val classIdx: Int, val methodIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = 68
        override fun encode(): ByteArray {
            // Same layout as InvokeVirtual but with no receiver byte and a two-byte classIdx
            // before methodIdx. Arguments start at offset 7, so a call with no args is 7 bytes.
            val buf = ByteArray(1 + 6 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte()
            buf[2] = (classIdx  shr 8).toByte(); buf[3] = classIdx.toByte()
            buf[4] = (methodIdx shr 8).toByte(); buf[5] = methodIdx.toByte()
            buf[6] = args.size.toByte()
            encodeVarArgs(buf, 7, args)
            return buf
        }
    }

}
