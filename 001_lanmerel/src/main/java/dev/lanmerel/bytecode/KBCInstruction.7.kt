package dev.lanmerel.bytecode

/**
 * Sealed, so every exhaustive `when` over instructions must handle each subclass, and adding an
 * instruction breaks those expressions until a branch is added.
 */
sealed class KBCInstruction {

    // ── Instruction Classes ───────────────────────────────────────────────────

    /** No operation. */
    data object Nop : KBCInstruction() {
        override val opcode: Byte get() = 0
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** Marks the end of a try region. */
    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = 56
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** Debugger breakpoint. */
    data object Breakpoint : KBCInstruction() {
        /**
         * Byte is signed, so -15 is the byte 0xF1 (241 unsigned); a reader comparing it against an
         * unsigned value must mask with 0xFF first.
         */
        override val opcode: Byte get() = -15
        override fun encode(): ByteArray = encodeNoArgs(opcode)
    }

    /** IS NULL: dst = (src is null) */
    data class IsNull(val dst: Int, val src: Int) : KBCInstruction() {
        /**
         * The opcode is a getter, not a constructor property, so it takes no part in equals,
         * hashCode, toString or copy.
         */
        override val opcode: Byte get() = 39
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** IS NOT NULL: dst = (src is not null) */
    data class IsNotNull(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 40
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** NOT (logical): dst = !src */
    data class Not(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 41
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unconditional jump to [target] instruction index. */
    data class Jump(val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = 48
        /**
         * Jump has a target but no register, so it uses the int-only encoder.
         */
        override fun encode(): ByteArray = encodeInt(opcode, target)
    }

    /** Jump to [target] if reg[[cond]] is true. */
    data class JumpIfTrue(val cond: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = 49
        /**
         * In all four conditional jumps the register is passed before the target.
         */
        override fun encode(): ByteArray = encodeRegInt(opcode, cond, target)
    }

    /** Jump to [target] if reg[[cond]] is false. */
    data class JumpIfFalse(val cond: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = 50
        override fun encode(): ByteArray = encodeRegInt(opcode, cond, target)
    }

    /** Jump to [target] if reg[[src]] is null. */
    data class JumpIfNull(val src: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = 51
        override fun encode(): ByteArray = encodeRegInt(opcode, src, target)
    }

    /** Jump to [target] if reg[[src]] is not null. */
    data class JumpIfNotNull(val src: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = 52
        override fun encode(): ByteArray = encodeRegInt(opcode, src, target)
    }

    /** Return value in reg[[src]] from current function. */
    data class Return(val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 53
        override fun encode(): ByteArray = encodeSingleReg(opcode, src)
    }

    /** Throw the value stored in reg[[src]]. */
    data class Throw(val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = 54
        override fun encode(): ByteArray = encodeSingleReg(opcode, src)
    }

}
