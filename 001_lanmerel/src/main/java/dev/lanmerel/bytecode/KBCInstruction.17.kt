package dev.lanmerel.bytecode

sealed class KBCInstruction {

    // ── No-arg instructions ───────────────────────────────────────────────────

    /** No operation. */
    data object Nop : KBCInstruction() {
        override val opcode: Byte = 0
        override fun encode() = encodeNoArgs(opcode)
    }

    /** Marks the end of a try region. */
    data object EndTry : KBCInstruction() {
        override val opcode: Byte = 56
        override fun encode() = encodeNoArgs(opcode)
    }

    // ── Debug instructions ────────────────────────────────────────────────────

    /** Debug print of register [reg]. */
    data class DebugPrint(val reg: Int) : KBCInstruction() {
        override val opcode: Byte = -16
        override fun encode() = encodeSingleReg(opcode, reg)
    }

    /** Breakpoint instruction. */
    data object Breakpoint : KBCInstruction() {
        override val opcode: Byte = -15
        override fun encode() = encodeNoArgs(opcode)
    }

    // ── JVM / Compose instructions ────────────────────────────────────────────

    /**
     * Constructs a JVM object identified by [adapterId] into register [dst].
     *
     * Parameter encoding: each parameter is `[paramIndex: UByte][encodedValue]`
     */
    data class ConstructJvm(
        val dst: Int,
        val adapterId: Short,
        val params: List<Pair<Int, ByteArray>>, // pair(paramIndex, encodedValue)
    ) : KBCInstruction() {
        override val opcode: Byte = -79
        override fun encode(): ByteArray {
            // Each index is cut to one byte, so index 256 encodes as 0.
            val paramBytes: List<Byte> = params.flatMap { (idx, enc) ->
                listOf(idx.toByte()) + enc.toList()
            }
            // Layout is opcode, dst, adapterId high byte then low byte, param count, then each
            // index followed by its value bytes with no length prefix. dst and count keep only
            // their low 8 bits; adapterId 0x0102 writes 0x01, 0x02.
            return byteArrayOf(opcode, dst.toByte()) +
                    byteArrayOf((adapterId.toInt() shr 8).toByte(), adapterId.toByte()) +
                    byteArrayOf(params.size.toByte()) +
                    paramBytes.toByteArray()
        }

        // Parameter values are arrays, so they are compared by content.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConstructJvm) return false
            // The size check is needed because zip stops at the shorter list, which would let one
            // list compare equal to a longer list it prefixes.
            return dst == other.dst &&
                    adapterId == other.adapterId &&
                    params.size == other.params.size &&
                    params.zip(other.params).all { (a, b) ->
                        a.first == b.first && a.second.contentEquals(b.second)
                    }
        }

        override fun hashCode(): Int {
            // Hashes array contents rather than identity so instances that are equal by content
            // also hash alike.
            var result = dst
            result = 31 * result + adapterId.hashCode()
            params.forEach { (idx, bytes) ->
                result = 31 * result + idx
                result = 31 * result + bytes.contentHashCode()
            }
            return result
        }
    }

    /**
     * Compose call: invokes a composable function identified by [adapterId]
     * with indexed parameters.
     */
    data class ComposableCall(
        val adapterId: Short,
        val params: List<Pair<Int, ByteArray>>, // pair(paramIndex, encodedValue)
    ) : KBCInstruction() {
        override val opcode: Byte = -80
        override fun encode(): ByteArray {
            val paramBytes: List<Byte> = params.flatMap { (idx, enc) ->
                listOf(idx.toByte()) + enc.toList()
            }
            // Same layout as ConstructJvm but without the dst byte: opcode, adapterId high and low
            // bytes, count, then index and value pairs.
            return byteArrayOf(opcode) +
                    byteArrayOf((adapterId.toInt() shr 8).toByte(), adapterId.toByte()) +
                    byteArrayOf(params.size.toByte()) +
                    paramBytes.toByteArray()
        }

        // Parameter values are arrays, so they are compared by content.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ComposableCall) return false
            return adapterId == other.adapterId &&
                    params.size == other.params.size &&
                    params.zip(other.params).all { (a, b) ->
                        a.first == b.first && a.second.contentEquals(b.second)
                    }
        }

        override fun hashCode(): Int {
            var result = adapterId.hashCode()
            params.forEach { (idx, bytes) ->
                result = 31 * result + idx
                result = 31 * result + bytes.contentHashCode()
            }
            return result
        }
    }
}
