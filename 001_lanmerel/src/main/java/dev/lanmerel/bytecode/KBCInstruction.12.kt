package dev.lanmerel.bytecode

// Nested instruction types of the sealed class KBCInstruction for no-ops, try blocks, breakpoints,
// suspension, resumption, launching, async work and context switching, with their opcodes and encodings.
// Members used here and declared elsewhere in this class:
//   abstract val opcode: Byte
//   abstract fun encode(): ByteArray
sealed class KBCInstruction {
    // ── Special ──────────────────────────────────────────────────────────────

    // 0x00 — no operation
    data object Nop : KBCInstruction() {
        override val opcode get() = 0x00.toByte()
        override fun encode() = encodeNoArgs(opcode)
    }

    // 0x38 — end of a try block
    data object EndTry : KBCInstruction() {
        override val opcode get() = 0x38.toByte()
        override fun encode() = encodeNoArgs(opcode)
    }

    // 0xF1 — breakpoint
    data object Breakpoint : KBCInstruction() {
        override val opcode get() = 0xF1.toByte()
        override fun encode() = encodeNoArgs(opcode)
    }

    // ── Coroutines ───────────────────────────────────────────────────────────

    // 0x70 — suspend point: checkpoint before a suspension call (coroutine opcodes)
    data class SuspendPoint(val contId: Int) : KBCInstruction() {
        override val opcode get() = 0x70.toByte()
        override fun encode() = encodeInt(opcode, contId)
    }

    // 0x71 — resume value: if resumed normally, load result into dst (coroutine opcodes)
    data class ResumeValue(val dst: Int) : KBCInstruction() {
        override val opcode get() = 0x71.toByte()
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    // 0x72 — resume exception: if resumed with exception, load it into dst (coroutine opcodes)
    data class ResumeException(val dst: Int) : KBCInstruction() {
        override val opcode get() = 0x72.toByte()
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    // 0x73 — launch coroutine: fire-and-forget
    // [0x73][fnIdx_hi][fnIdx_lo][nArgs][args...][scopeReg]
    data class Launch(val fnIdx: Int, val args: List<Int>, val scopeReg: Int) : KBCInstruction() {
        override val opcode get() = 0x73.toByte()
        override fun encode(): ByteArray {
            // [opcode(1)][fnIdx_hi(1)][fnIdx_lo(1)][nArgs(1)][args...][scopeReg(1)]
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            // fnIdx is written high byte first in two bytes, so 0x1234 becomes 0x12 then 0x34;
            // toByte keeps only the low 16 bits in total.
            buf[1] = (fnIdx shr 8).toByte(); buf[2] = fnIdx.toByte()
            // The argument count takes one byte, and toByte keeps only the low 8 bits of
            // args.size.
            buf[3] = args.size.toByte()
            encodeVarArgs(buf, 4, args)
            // scopeReg follows the args directly, one byte per arg, so with two args the buffer is
            // 7 bytes and scopeReg sits at index 6.
            buf[4 + args.size] = scopeReg.toByte()
            return buf
        }
    }

    // 0x74 — async: spawn coroutine, store Deferred in dst
    // [0x74][dst][fnIdx_hi][fnIdx_lo][nArgs][args...][scopeReg]
    data class Async(val dst: Int, val fnIdx: Int, val args: List<Int>, val scopeReg: Int) : KBCInstruction() {
        override val opcode get() = 0x74.toByte()
        override fun encode(): ByteArray {
            // [opcode(1)][dst(1)][fnIdx_hi(1)][fnIdx_lo(1)][nArgs(1)][args...][scopeReg(1)]
            val buf = ByteArray(6 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte()
            buf[2] = (fnIdx shr 8).toByte(); buf[3] = fnIdx.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            // The layout matches Launch shifted one byte for dst, so two args give 8 bytes with
            // scopeReg at index 7.
            buf[5 + args.size] = scopeReg.toByte()
            return buf
        }
    }

    // 0x75 — await: suspend until Deferred[deferredReg] completes, store result in dst
    data class Await(val dst: Int, val deferredReg: Int) : KBCInstruction() {
        override val opcode get() = 0x75.toByte()
        override fun encode() = encodeTwoReg(opcode, dst, deferredReg)
    }

    // 0x76 — withContext(dispatcherCapId, fnIdx, args): switch dispatcher, run function
    // [0x76][dispatcherCapId_hi][dispatcherCapId_lo][fnIdx_hi][fnIdx_lo][nArgs][args...]
    data class WithContext(val dispatcherCapId: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode get() = 0x76.toByte()
        override fun encode(): ByteArray {
            // Six header bytes plus one per arg; unlike Launch and Async, no scopeReg byte follows
            // the args.
            val buf = ByteArray(6 + args.size)
            buf[0] = opcode
            // Both the dispatcher capability id and fnIdx are written high byte first in two bytes
            // each.
            buf[1] = (dispatcherCapId shr 8).toByte(); buf[2] = dispatcherCapId.toByte()
            buf[3] = (fnIdx shr 8).toByte(); buf[4] = fnIdx.toByte()
            buf[5] = args.size.toByte()
            encodeVarArgs(buf, 6, args)
            return buf
        }
    }
}
