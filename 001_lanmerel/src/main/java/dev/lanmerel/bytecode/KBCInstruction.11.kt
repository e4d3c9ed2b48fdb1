package dev.lanmerel.bytecode

/**
 * All KBC instructions.
 *
 * Each instruction encodes as its opcode byte followed by its payload bytes.
 */
sealed class KBCInstruction {

    /**
     * Each subclass must return a distinct byte, because this byte is written first and is what
     * identifies the instruction in the encoded stream.
     */
    abstract fun getOpcode(): Byte
    abstract fun encode(): ByteArray

    // ── Special ───────────────────────────────────────────────────────────────

    data object Nop : KBCInstruction() {
        override fun getOpcode(): Byte = 0x00
        override fun encode() = encodeNoArgs(getOpcode())
    }

    data object EndTry : KBCInstruction() {
        override fun getOpcode() = 0x38.toByte()
        override fun encode() = encodeNoArgs(getOpcode())
    }

    data object Breakpoint : KBCInstruction() {
        /**
         * Byte is signed in Kotlin, so any opcode above 0x7F needs toByte(); 0xF1 becomes -15
         * here.
         */
        override fun getOpcode() = 0xF1.toByte()
        override fun encode() = encodeNoArgs(getOpcode())
    }

    // ── Lists ─────────────────────────────────────────────────────────────────

    /** ListNew: dst = new empty list. */
    data class ListNew(val dst: Int) : KBCInstruction() {
        override fun getOpcode() = 0x60.toByte()
        override fun encode() = encodeSingleReg(getOpcode(), dst)
    }

    /** ListAdd: append element (reg) to list (reg). */
    data class ListAdd(val list: Int, val element: Int) : KBCInstruction() {
        override fun getOpcode() = 0x61.toByte()
        override fun encode() = encodeTwoReg(getOpcode(), list, element)
    }

    /** ListGet: dst = list[idx]. */
    data class ListGet(val dst: Int, val list: Int, val idx: Int) : KBCInstruction() {
        override fun getOpcode() = 0x62.toByte()
        /**
         * Registers are encoded in field order (dst, list, idx), so a decoder must read them in
         * that same order.
         */
        override fun encode() = encodeThreeReg(getOpcode(), dst, list, idx)
    }

    /** ListSize: dst = list.size */
    data class ListSize(val dst: Int, val list: Int) : KBCInstruction() {
        override fun getOpcode() = 0x63.toByte()
        override fun encode() = encodeTwoReg(getOpcode(), dst, list)
    }

    /**
     * ListForEach: iterate [list], binding each element into reg [elemReg].
     *
     * bodyEndPC is the PC of the first instruction AFTER the forEach body.
     */
    data class ListForEach(val list: Int, val elemReg: Int, val bodyEndPC: Int) : KBCInstruction() {
        override fun getOpcode() = 0x64.toByte()
        /**
         * bodyEndPC is a program counter, not a register, so it goes through the Int-payload
         * encoder. It must already point past the body when encode() is called.
         */
        override fun encode(): ByteArray = encodeTwoRegInt(getOpcode(), list, elemReg, bodyEndPC)
    }

    // ── Maps ──────────────────────────────────────────────────────────────────

    /** MapNew: dst = new empty map. */
    data class MapNew(val dst: Int) : KBCInstruction() {
        override fun getOpcode() = 0x68.toByte()
        override fun encode() = encodeSingleReg(getOpcode(), dst)
    }

    /** MapPut: map[key] = value. */
    data class MapPut(val map: Int, val key: Int, val value: Int) : KBCInstruction() {
        override fun getOpcode() = 0x69.toByte()
        override fun encode() = encodeThreeReg(getOpcode(), map, key, value)
    }

    /** MapGet: dst = map[key]. */
    data class MapGet(val dst: Int, val map: Int, val key: Int) : KBCInstruction() {
        override fun getOpcode() = 0x6A.toByte()
        override fun encode() = encodeThreeReg(getOpcode(), dst, map, key)
    }

}
