package dev.lanmerel.bytecode

/**
 * In the variable-length forms, byte 0 is always the opcode.
 */
sealed class KBCInstruction {
    abstract fun encode(): ByteArray
    abstract val opcode: Byte

    // ---- Misc ----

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
         * As a signed Byte, -15 is 0xF1 (241) in the encoded stream.
         */
        override val opcode: Byte get() = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    // ---- Lambda / Capability ----

    data class MakeLambda(val dst: Int, val fnIdx: Int, val captures: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = 83
        override fun encode(): ByteArray {
            // opcode + dst + fnIdx(2) + count(1) + captures
            val buf = ByteArray(5 + captures.size)
            buf[0] = opcode
            // toByte keeps only the low 8 bits, so register numbers above 255 wrap silently.
            buf[1] = dst.toByte()
            // fnIdx goes out big-endian in two bytes, high byte first: 300 becomes 0x01 then 0x2C.
            // Bits above 16 are dropped, so indices past 65535 wrap.
            buf[2] = (fnIdx shr 8).toByte(); buf[3] = fnIdx.toByte()
            // The count is a single byte, so more than 255 captures would wrap. The buffer leaves
            // exactly one byte per capture after this 5-byte header.
            buf[4] = captures.size.toByte()
            encodeVarArgs(buf, 5, captures)
            return buf
        }
    }

    data class InvokeStdlib(val dst: Int, val fqNameIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = 84
        override fun encode(): ByteArray {
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = (fqNameIdx shr 8).toByte(); buf[3] = fqNameIdx.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            return buf
        }
    }

    /**
     * ViewModel resolution: the resolved instance is stored in dst.
     * descIdx is encoded as a 16-bit index.
     */
    data class ResolveViewModel(val dst: Int, val descIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = 85
        override fun encode() = encodeRegShort(opcode, dst, descIdx)
    }

    data class InvokeCapability(val dst: Int, val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = 80
        override fun encode(): ByteArray {
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = (capId shr 8).toByte(); buf[3] = capId.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            return buf
        }
    }

    data class InvokeCapabilityVoid(val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = 81
        override fun encode(): ByteArray {
            // With no destination register, the header is one byte shorter and arguments start at
            // offset 4.
            val buf = ByteArray(4 + args.size)
            buf[0] = opcode
            buf[1] = (capId shr 8).toByte(); buf[2] = capId.toByte()
            buf[3] = args.size.toByte()
            encodeVarArgs(buf, 4, args)
            return buf
        }
    }

    data class InvokeCapabilitySuspend(val dst: Int, val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = 82
        override fun encode(): ByteArray {
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = (capId shr 8).toByte(); buf[3] = capId.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            return buf
        }
    }
}
