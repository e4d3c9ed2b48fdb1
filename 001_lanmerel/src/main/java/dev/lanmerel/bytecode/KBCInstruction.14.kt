package dev.lanmerel.bytecode

sealed class KBCInstruction {

    // ── Trivial / no-op ──────────────────────────────────────────────────────

    /** no operation */
    data object Nop  : KBCInstruction() { override val opcode: Byte = 0;  override fun encode() = encodeNoArgs(opcode) }

    // ── String operations ────────────────────────────────────────────────────

    /** dst = concat(args...) */
    data class StringConcat(val dst: Int, val args: List<Int>) : KBCInstruction() {
        /**
         * Opcodes are signed Bytes, so negative values stand for byte codes above 127.
         */
        override val opcode: Byte = -112
        override fun encode(): ByteArray {
            // Layout: opcode, dst, arg count, then one byte per arg register. toByte keeps only
            // the low 8 bits, so 256 args write a count of 0.
            val buf = ByteArray(3 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte(); buf[2] = args.size.toByte()
            encodeVarArgs(buf, 3, args)
            return buf
        }
    }

    // ── Exception handling ───────────────────────────────────────────────────

    /** end of a try block */
    data object EndTry    : KBCInstruction() { override val opcode: Byte = 56;    override fun encode() = encodeNoArgs(opcode) }

    // ── Debug ─────────────────────────────────────────────────────────────────

    /** debugger breakpoint hook */
    data object Breakpoint : KBCInstruction() { override val opcode: Byte = -15; override fun encode() = encodeNoArgs(opcode) }

    // ── Compose interop ───────────────────────────────────────────────────────

    /** dst = ambient value for [ambientCapId] */
    data class ComposeAmbientRead(val dst: Int, val ambientCapId: Int) : KBCInstruction() {
        override val opcode: Byte = -121
        override fun encode() = encodeRegShort(opcode, dst, ambientCapId)
    }

    /** LaunchedEffect(keys) { effectFn } */
    data class ComposeLaunchedEffect(val effectFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte = -123
        override fun encode(): ByteArray {
            // Layout: opcode, two-byte function index, key count, then one byte per key register.
            val buf = ByteArray(4 + keys.size)
            buf[0] = opcode
            // The function index is written high byte first. For example, 300 becomes 0x01, 0x2C,
            // and bits above 16 are dropped.
            buf[1] = (effectFnIdx shr 8).toByte(); buf[2] = effectFnIdx.toByte()
            buf[3] = keys.size.toByte()
            encodeVarArgs(buf, 4, keys)
            return buf
        }
    }

    /** SideEffect { effectFn } */
    data class ComposeSideEffect(val effectFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte = -124
        override fun encode(): ByteArray {
            // Same layout as ComposeLaunchedEffect, with the keys written as well.
            val buf = ByteArray(4 + keys.size)
            buf[0] = opcode
            buf[1] = (effectFnIdx shr 8).toByte(); buf[2] = effectFnIdx.toByte()
            buf[3] = keys.size.toByte()
            encodeVarArgs(buf, 4, keys)
            return buf
        }
    }

    /** DisposableEffect(keys) { effectFn } */
    data class ComposeDisposableEffect(val effectFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte = -122
        override fun encode(): ByteArray {
            // Same layout as ComposeLaunchedEffect.
            val buf = ByteArray(4 + keys.size)
            buf[0] = opcode
            buf[1] = (effectFnIdx shr 8).toByte(); buf[2] = effectFnIdx.toByte()
            buf[3] = keys.size.toByte()
            encodeVarArgs(buf, 4, keys)
            return buf
        }
    }

    /** key(keyReg) { ... } */
    data class ComposeKey(val keyReg: Int, val bodyFnIdx: Int) : KBCInstruction() {
        override val opcode: Byte = -120
        override fun encode() = encodeRegShort(opcode, keyReg, bodyFnIdx)
    }
}
