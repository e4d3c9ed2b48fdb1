package dev.lanmerel.bytecode

sealed class KBCInstruction {

    // ── 基础 / Foundation ──────────────────────────────────────────────────────

    data object Nop : KBCInstruction()   { override val opcode: Byte get() = 0;      override fun encode() = encodeNoArgs(opcode) }
    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 56
        // Marks the end of a region covered by the active try block.
        override fun encode() = encodeNoArgs(opcode)
    }
    data object Breakpoint : KBCInstruction() {
        override val opcode: Byte get() = -15
        // Debug/breakpoint marker.
        override fun encode() = encodeNoArgs(opcode)
    }

    // ── Compose ───────────────────────────────────────────────────────────────

    data class ComposeCall(val composableIdx: Int, val args: List<Int>) : KBCInstruction() {
        /**
         * Kotlin bytes are signed, so -128 is the bit pattern 0x80, and the Compose opcodes sit in
         * the upper half of the unsigned byte range.
         */
        override val opcode: Byte get() = -128
        // Calls a composable by index with the given argument registers.
        override fun encode() = ByteArray(4 + args.size).also {
            it[0] = opcode
            // The index is written high byte first, so 300 becomes 1 then 44, and only its low 16
            // bits are kept.
            it[1] = (composableIdx shr 8).toByte(); it[2] = composableIdx.toByte()
            // Only the low 8 bits of the argument count are written.
            it[3] = args.size.toByte()
            encodeVarArgs(it, 4, args)
        }
    }
    data class ComposeRemember(val dst: Int, val calcFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = -127
        // Remembers the result of calcFn() under the given key registers.
        override fun encode() = ByteArray(5 + keys.size).also {
            it[0] = opcode; it[1] = dst.toByte()
            it[2] = (calcFnIdx shr 8).toByte(); it[3] = calcFnIdx.toByte()
            it[4] = keys.size.toByte()
            encodeVarArgs(it, 5, keys)
        }
    }
    data class ComposeState(val dst: Int, val initialReg: Int) : KBCInstruction() {
        override val opcode: Byte get() = -126
        // Creates Compose state from an initial register value.
        override fun encode() = encodeTwoReg(opcode, dst, initialReg)
    }
    data class ComposeDerived(val dst: Int, val calcFnIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = -125
        // Creates derived state from a KBC calculation function.
        override fun encode() = encodeRegShort(opcode, dst, calcFnIdx)
    }

// ── 数据流 / Flow ────────────────────────────────────────────────────────
    data class FlowEmit(val flowReg: Int, val valueReg: Int) : KBCInstruction() {
        override val opcode: Byte get() = 119;    override fun encode() = encodeTwoReg(opcode, flowReg, valueReg)
    }
    data class FlowCollect(val flowReg: Int, val collectorFnIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = 120
        override fun encode() = encodeRegShort(opcode, flowReg, collectorFnIdx)
    }
    data class CollectAsState(val dst: Int, val flowReg: Int, val initialReg: Int) : KBCInstruction() {
        override val opcode: Byte get() = 121
        override fun encode() = encodeThreeReg(opcode, dst, flowReg, initialReg)
    }
}
