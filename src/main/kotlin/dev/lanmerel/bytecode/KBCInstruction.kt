/*
 * Builds the byte encoding of each instruction in a register-based bytecode, with one subclass of
 * a sealed class per instruction kind. Each subclass holds its operands as constructor properties,
 * takes its opcode byte from KBCOpcode, and encode() writes that opcode first, then the operands
 * in a fixed order. Fixed-shape instructions pass their operands to the top-level format helpers,
 * which write each register as one byte, pool, class and function indices as two big-endian bytes,
 * and jump targets as four. Variable-length instructions size their own array, write a one-byte
 * count, and fill the trailing register list through encodeVarArgs. Instances share no state, and
 * every encode() call allocates a fresh array.
 */
package dev.lanmerel.bytecode

import java.nio.ByteBuffer

/**
 * Being sealed, the set of instruction kinds is closed, so a `when` over KBCInstruction can be
 * exhaustive without an else branch. Adding a subclass makes such exhaustive expressions fail to
 * compile until they handle it.
 */
sealed class KBCInstruction {

    /**
     * Every encode() in this file writes this value at byte 0. Some subclasses read it through a
     * getter and others store it as a backing field. The encoded bytes are the same either way,
     * and because it is declared in the body rather than the constructor, it takes no part in
     * data-class equals or hashCode.
     */
    abstract val opcode: Byte

    /** Encodes this instruction into a ByteArray. */
    abstract fun encode(): ByteArray

    // ── MOVE / CONST ──────────────────────────────────────────────────────────

    data object Nop : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.NOP
        /**
         * encodeNoArgs returns a one-byte array holding only the opcode. Nop, EndTry and
         * Breakpoint therefore differ only in that byte.
         */
        override fun encode() = encodeNoArgs(opcode)
    }

    /**
     * Encoded as 6 bytes: opcode, dst, then value as four big-endian bytes. For example, value
     * 1000 gives 0, 0, 3, 232, and -2 gives FF FF FF FE, because the two's-complement bits are
     * written unchanged.
     */
    data class LoadInt(val dst: Int, val value: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_INT
        override fun encode() = encodeRegInt(opcode, dst, value)
    }

    data class LoadLong(val dst: Int, val value: Long) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_LONG
        override fun encode(): ByteArray {
            // One opcode byte, one dst byte, then eight bytes for the 64-bit value.
            val buf = ByteArray(2 + 8)
            buf[0] = opcode; buf[1] = dst.toByte()
            // wrap with offset 2 and length 8 sets the buffer position to 2, so putLong fills
            // indices 2..9 in ByteBuffer's default big-endian order. The buffer writes straight
            // into buf, so no copy back is needed.
            ByteBuffer.wrap(buf, 2, 8).putLong(value)
            return buf
        }
    }

    data class LoadFloat(val dst: Int, val value: Float) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_FLOAT
        override fun encode(): ByteArray {
            // One opcode byte, one dst byte, then four bytes for the float's bit pattern.
            val buf = ByteArray(2 + 4)
            buf[0] = opcode; buf[1] = dst.toByte()
            // The float is written as its IEEE 754 bits, so 1.0f becomes 3F 80 00 00. Unlike
            // toRawBits, toBits collapses every NaN payload into one canonical NaN.
            ByteBuffer.wrap(buf, 2, 4).putInt(value.toBits())
            return buf
        }
    }

    data class LoadDouble(val dst: Int, val value: Double) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_DOUBLE
        override fun encode(): ByteArray {
            val buf = ByteArray(2 + 8)
            buf[0] = opcode; buf[1] = dst.toByte()
            // The same scheme as LoadFloat, widened to 64 bits: toBits gives the double's IEEE 754
            // pattern, with NaNs made canonical, written big-endian into indices 2..9.
            ByteBuffer.wrap(buf, 2, 8).putLong(value.toBits())
            return buf
        }
    }

    /**
     * The boolean value is carried by the opcode itself, so true and false each encode as just
     * opcode plus dst (2 bytes) with no value byte.
     */
    data class LoadBoolTrue(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_BOOL_TRUE
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadBoolFalse(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_BOOL_FALSE
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadNull(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_NULL
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class LoadString(val dst: Int, val poolIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_STRING
        /**
         * encodeRegShort gives 4 bytes. poolIdx keeps only its low 16 bits, high byte first, so
         * 300 becomes 1, 44.
         */
        override fun encode() = encodeRegShort(opcode, dst, poolIdx)
    }

    data object EndTry : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.END_TRY
        override fun encode() = encodeNoArgs(opcode)
    }

    data object Breakpoint : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.BREAKPOINT
        override fun encode() = encodeNoArgs(opcode)
    }

    // -- Load --

    data class LoadUnit(val dst: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.LOAD_UNIT
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    data class Move(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MOVE
        /**
         * Two bytes follow the opcode, dst first and then src, matching the constructor order.
         */
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // -- Double arithmetic --

    data class AddDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.ADD_DOUBLE
        /**
         * The registers are plain bytes and carry no type. The double, int, long or float meaning
         * of an arithmetic instruction is carried only by its opcode, and every three-register
         * form encodes as opcode, dst, lhs, rhs (4 bytes).
         */
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class SubDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.SUB_DOUBLE
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class MulDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MUL_DOUBLE
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class DivDouble(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.DIV_DOUBLE
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // -- Int arithmetic --

    data class AddInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.ADD_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // -----------------------------------------------------------------------
    // Integer arithmetic
    // -----------------------------------------------------------------------

    data class SubInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.SUB_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class MulInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MUL_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class DivInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.DIV_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class ModInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MOD_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class NegInt(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.NEG_INT
        /**
         * Unary negation uses the two-register layout, dst then src (3 bytes).
         */
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // -----------------------------------------------------------------------
    // Integer bitwise
    // -----------------------------------------------------------------------

    data class OrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.OR_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    data class AndInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.AND_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // --- Long Arithmetic ---
    data class AddLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.ADD_LONG
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }
    data class SubLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.SUB_LONG
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }
    data class MulLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MUL_LONG
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // --- Bitwise & Shift Int ---
    data class XorInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.XOR_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }
    data class ShlInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.SHL_INT
        /**
         * The shift amount comes from register rhs, not from an immediate operand, so the count
         * byte written here is a register index like the others.
         */
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }
    data class ShrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.SHR_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }
    data class UshrInt(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.USHR_INT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** Signed 64-bit integer division */
    data class DivLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        /**
         * Here the opcode is a stored property initialised once per instance rather than a getter.
         * The byte written by encode is the same.
         */
        override val opcode: Byte = KBCOpcode.DIV_LONG
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** Signed 64-bit integer remainder */
    data class ModLong(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.MOD_LONG
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** Signed 64-bit integer negation: dst = -src */
    data class NegLong(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.NEG_LONG
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    /** 32-bit float addition */
    data class AddFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.ADD_FLOAT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float subtraction */
    data class SubFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.SUB_FLOAT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float multiplication */
    data class MulFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.MUL_FLOAT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    /** 32-bit float division */
    data class DivFloat(val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.DIV_FLOAT
        override fun encode() = encodeThreeReg(opcode, dst, lhs, rhs)
    }

    // ── Comparison (3-reg: dst = cmp(lhs, rhs)) ───────────────────────────────────

    data class CmpEq      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {

        /**
         * Comparisons have no type operand, so a single CMP_EQ opcode serves every operand type.
         * The result register is written first, followed by lhs and rhs.
         */
        override val opcode: Byte = KBCOpcode.CMP_EQ
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpNeq     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CMP_NEQ
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpLt      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CMP_LT
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpLte     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CMP_LTE
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpGt      (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CMP_GT
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpGte     (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CMP_GTE
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }
    data class CmpRefEq   (val dst: Int, val lhs: Int, val rhs: Int) : KBCInstruction() {
        /**
         * CmpRefEq has exactly the same 4-byte layout as CmpEq, so only the opcode byte tells the
         * two apart in the stream.
         */
        override val opcode: Byte = KBCOpcode.CMP_REF_EQ
        override fun encode(): ByteArray = encodeThreeReg(opcode, dst, lhs, rhs)

    }

    /** IS NULL: dst = (src is null) */
    data class IsNull(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.IS_NULL
        /**
         * Null tests and logical NOT are all two-register instructions: opcode, dst, src.
         */
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** IS NOT NULL: dst = (src is not null) */
    data class IsNotNull(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.IS_NOT_NULL
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** NOT (logical): dst = !src */
    data class Not(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.NOT
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unconditional jump to [target] instruction index. */
    data class Jump(val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.JUMP
        /**
         * encodeInt writes the target as four big-endian bytes, 5 bytes in total. For example,
         * target 1000 becomes 00 00 03 E8, so the full signed 32-bit range is kept.
         */
        override fun encode(): ByteArray = encodeInt(opcode, target)
    }

    /** Jump to [target] if reg[[cond]] is true. */
    data class JumpIfTrue(val cond: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.JUMP_IF_TRUE
        /**
         * encodeRegInt writes opcode, the condition register, then the 4-byte target, 6 bytes in
         * total. The null-test jumps below use the same layout with the tested register in place
         * of cond.
         */
        override fun encode(): ByteArray = encodeRegInt(opcode, cond, target)
    }

    /** Jump to [target] if reg[[cond]] is false. */
    data class JumpIfFalse(val cond: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.JUMP_IF_FALSE
        override fun encode(): ByteArray = encodeRegInt(opcode, cond, target)
    }

    /** Jump to [target] if reg[[src]] is null. */
    data class JumpIfNull(val src: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.JUMP_IF_NULL
        override fun encode(): ByteArray = encodeRegInt(opcode, src, target)
    }

    /** Jump to [target] if reg[[src]] is not null. */
    data class JumpIfNotNull(val src: Int, val target: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.JUMP_IF_NOT_NULL
        override fun encode(): ByteArray = encodeRegInt(opcode, src, target)
    }

    /** Return value in reg[[src]] from current function. */
    data class Return(val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.RETURN
        /**
         * Return and Throw each carry one register byte after the opcode.
         */
        override fun encode(): ByteArray = encodeSingleReg(opcode, src)
    }

    /** Throw the value stored in reg[[src]]. */
    data class Throw(val src: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.THROW
        override fun encode(): ByteArray = encodeSingleReg(opcode, src)
    }

    data class TryCatch(val handlerPC: Int, val exceptionTypeIdx: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.TRY_CATCH
        /**
         * encodeIntShort writes 7 bytes: opcode, handlerPC as four big-endian bytes, then
         * exceptionTypeIdx as two. The order follows the constructor, with the PC before the type
         * index.
         */
        override fun encode() = encodeIntShort(opcode, handlerPC, exceptionTypeIdx)
    }

    // ── Object model ──────────────────────────────────────────────────────

    /** dst = new instance of class [classIdx] */
    data class NewInstance(val dst: Int, val classIdx: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.NEW_INSTANCE
        /**
         * 4 bytes: opcode, dst, then classIdx as a big-endian short.
         */
        override fun encode() = encodeRegShort(opcode, dst, classIdx)
    }
    /** dst = obj.field index[fieldIdx] */
    data class GetField(val dst: Int, val obj: Int, val fieldIdx: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.GET_FIELD
        /**
         * 5 bytes: opcode, dst, obj, then fieldIdx as a big-endian short.
         */
        override fun encode() = encodeRegRegShort(opcode, dst, obj, fieldIdx)
    }
    /** obj.field index[fieldIdx] = src */
    data class SetField(val obj: Int, val fieldIdx: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.SET_FIELD
        /**
         * encodeRegShortReg puts the short between the two registers, giving opcode, obj, fieldIdx
         * hi, fieldIdx lo, src. This differs from GetField, where both registers come before the
         * index.
         */
        override fun encode() = encodeRegShortReg(opcode, obj, fieldIdx, src)
    }
    /**
     * Virtual method dispatch.
     *   methodIdx = method index, encoded as a big-endian short.
     *   args      = register indices of actual arguments (the receiver [obj] is encoded separately).
     */
    data class InvokeVirtual(val dst: Int, val obj: Int, val methodIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.INVOKE_VIRTUAL
        override fun encode(): ByteArray {
            // The opcode byte plus five fixed bytes (dst, obj, two bytes of methodIdx, count),
            // then one byte per argument register.
            val buf = ByteArray(1 + 5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = obj.toByte()
            // methodIdx is split high byte first; for example, 513 becomes 2, 1. Bits above 16 are
            // dropped.
            buf[3] = (methodIdx shr 8).toByte(); buf[4] = methodIdx.toByte()
            // The count occupies one byte, so it equals args.size only for lists of up to 255
            // registers.
            buf[5] = args.size.toByte()
            // The arguments start right after the count byte, at index 6. The receiver is not
            // repeated in this list.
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
        override val opcode: Byte = KBCOpcode.INVOKE_STATIC
        override fun encode(): ByteArray {
            // The opcode byte plus six fixed bytes (dst, two-byte classIdx, two-byte methodIdx,
            // count). For example, two args give a 9-byte array.
            val buf = ByteArray(1 + 6 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte()
            buf[2] = (classIdx  shr 8).toByte(); buf[3] = classIdx.toByte()
            buf[4] = (methodIdx shr 8).toByte(); buf[5] = methodIdx.toByte()
            buf[6] = args.size.toByte()
            // The argument registers begin at index 7, immediately after the count written just
            // above.
            encodeVarArgs(buf, 7, args)
            return buf
        }
    }

    data class Instanceof(val dst: Int, val obj: Int, val typeIdx: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.INSTANCEOF
        /**
         * The same 5-byte register, register, short layout as Cast and GetField, with typeIdx as
         * the 16-bit operand.
         */
        override fun encode() = encodeRegRegShort(opcode, dst, obj, typeIdx)
    }

    // Layout: opcode, dst, fnIdx as big-endian short, arg count, one byte per arg register.
    data class CallFunction(val dst: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CALL_FUNCTION
        override fun encode(): ByteArray {
            // A fixed 5-byte header (opcode, dst, fnIdx hi, fnIdx lo, count) followed by the
            // argument registers. With args [3, 4] the result is [op, dst, hi, lo, 2, 3, 4].
            val b = ByteArray(5 + args.size)
            b[0] = opcode; b[1] = dst.toByte()
            b[2] = (fnIdx shr 8).toByte(); b[3] = fnIdx.toByte()
            b[4] = args.size.toByte()
            encodeVarArgs(b, 5, args)
            return b
        }
    }

    /**
     * The byte layout is identical to CallFunction. Only the opcode distinguishes the suspending
     * call in the stream.
     */
    data class CallFunctionSuspend(val dst: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CALL_FUNCTION_SUSPEND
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
        override val opcode: Byte = KBCOpcode.NEW_DATA
        override fun encode(): ByteArray {
            // A 5-byte header (opcode, dst, typeIdx hi, typeIdx lo, count) plus two bytes per
            // field.
            val b = ByteArray(5 + fields.size * 2)
            b[0] = opcode; b[1] = dst.toByte()
            b[2] = (typeIdx shr 8).toByte(); b[3] = typeIdx.toByte()
            b[4] = fields.size.toByte()
            var i = 5
            // i advances twice per pair, ordinal first and value register second. fields [(0, 4),
            // (2, 7)] give a tail of 0, 4, 2, 7 after the count byte 2, for 9 bytes in all.
            fields.forEach { (fi, vr) -> b[i++] = fi.toByte(); b[i++] = vr.toByte() }
            return b
        }
    }

    data class CopyData(val dst: Int, val src: Int, val overrides: List<Pair<Int, Int>>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.COPY_DATA
        override fun encode(): ByteArray {
            // Unlike NewData, there is no type index. The header is opcode, dst, src, count (4
            // bytes), followed by two bytes per override.
            val b = ByteArray(4 + overrides.size * 2)
            b[0] = opcode; b[1] = dst.toByte(); b[2] = src.toByte()
            b[3] = overrides.size.toByte()
            var i = 4
            // Overrides are written in list order as (field ordinal, value register) byte pairs
            // starting at index 4. An empty list leaves just the 4-byte header.
            overrides.forEach { (fi, vr) -> b[i++] = fi.toByte(); b[i++] = vr.toByte() }
            return b
        }
    }

    // ---- Lambda / Capability ----

    data class MakeLambda(val dst: Int, val fnIdx: Int, val captures: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.MAKE_LAMBDA
        override fun encode(): ByteArray {
            // opcode + dst + fnIdx(2) + count(1) + captures
            val buf = ByteArray(5 + captures.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            buf[2] = (fnIdx shr 8).toByte(); buf[3] = fnIdx.toByte()
            buf[4] = captures.size.toByte()
            // The captured registers fill indices 5 onward, one byte each, after the count byte at
            // index 4.
            encodeVarArgs(buf, 5, captures)
            return buf
        }
    }

    data class InvokeStdlib(val dst: Int, val fqNameIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.INVOKE_STDLIB
        override fun encode(): ByteArray {
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            // fqNameIdx is a 16-bit index written high byte first. The rest matches CallFunction's
            // layout: dst, count, then argument registers.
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
        override val opcode: Byte get() = KBCOpcode.RESOLVE_VIEWMODEL
        /**
         * 4 bytes: opcode, dst, then descIdx as a big-endian short.
         */
        override fun encode() = encodeRegShort(opcode, dst, descIdx)
    }

    data class InvokeCapability(val dst: Int, val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.INVOKE_CAPABILITY
        override fun encode(): ByteArray {
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = dst.toByte()
            // capId is a 16-bit id written high byte first after dst. The count and argument
            // registers follow from index 4.
            buf[2] = (capId shr 8).toByte(); buf[3] = capId.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            return buf
        }
    }

    data class InvokeCapabilityVoid(val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.INVOKE_CAPABILITY_VOID
        override fun encode(): ByteArray {
            // With no dst, everything shifts down by one compared with InvokeCapability: capId
            // sits at 1..2, the count at 3, and the arguments from 4.
            val buf = ByteArray(4 + args.size)
            buf[0] = opcode
            buf[1] = (capId shr 8).toByte(); buf[2] = capId.toByte()
            buf[3] = args.size.toByte()
            encodeVarArgs(buf, 4, args)
            return buf
        }
    }

    /**
     * The byte layout is identical to InvokeCapability. Only the opcode marks the suspending form.
     */
    data class InvokeCapabilitySuspend(val dst: Int, val capId: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.INVOKE_CAPABILITY_SUSPEND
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

    // ── Lists ─────────────────────────────────────────────────────────────────

    /** ListNew: dst = new empty list. */
    data class ListNew(val dst: Int) : KBCInstruction() {
        /**
         * The type of opcode is inferred from the KBCOpcode constant. The list instructions use
         * only register operands, with no pool indices.
         */
        override val opcode get() = KBCOpcode.LIST_NEW
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    /** ListAdd: append element (reg) to list (reg). */
    data class ListAdd(val list: Int, val element: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.LIST_ADD
        /**
         * The register holding the list comes first and the element register second. There is no
         * destination register.
         */
        override fun encode() = encodeTwoReg(opcode, list, element)
    }

    /** ListGet: dst = list[idx]. */
    data class ListGet(val dst: Int, val list: Int, val idx: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.LIST_GET
        /**
         * idx names a register holding the index, not a literal index, so the layout is the plain
         * three-register form.
         */
        override fun encode() = encodeThreeReg(opcode, dst, list, idx)
    }

    /** ListSize: dst = list.size */
    data class ListSize(val dst: Int, val list: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.LIST_SIZE
        override fun encode() = encodeTwoReg(opcode, dst, list)
    }

    /**
     * ListForEach: iterate [list], binding each element into reg [elemReg].
     *
     * bodyEndPC is the PC of the first instruction AFTER the forEach body.
     */
    data class ListForEach(val list: Int, val elemReg: Int, val bodyEndPC: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.LIST_FOR_EACH
        /**
         * encodeTwoRegInt writes 7 bytes: opcode, list, elemReg, then bodyEndPC as four big-endian
         * bytes.
         */
        override fun encode(): ByteArray = encodeTwoRegInt(opcode, list, elemReg, bodyEndPC)
    }

    // ── Maps ──────────────────────────────────────────────────────────────────

    /** MapNew: dst = new empty map. */
    data class MapNew(val dst: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.MAP_NEW
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    /** MapPut: map[key] = value. */
    data class MapPut(val map: Int, val key: Int, val value: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.MAP_PUT
        /**
         * A three-register form with no destination, written in the order map, key, value.
         */
        override fun encode() = encodeThreeReg(opcode, map, key, value)
    }

    /** MapGet: dst = map[key]. */
    data class MapGet(val dst: Int, val map: Int, val key: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.MAP_GET
        /**
         * Here dst comes first, then map and key, as in the other three-register reads.
         */
        override fun encode() = encodeThreeReg(opcode, dst, map, key)
    }

    // ── Coroutines ───────────────────────────────────────────────────────────

    // 0x70 — suspend point: checkpoint before a suspension call (coroutine opcodes)
    data class SuspendPoint(val contId: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.SUSPEND_POINT
        /**
         * contId is written as a full 4-byte big-endian int, so SuspendPoint encodes as 5 bytes.
         */
        override fun encode() = encodeInt(opcode, contId)
    }

    // 0x71 — resume value: if resumed normally, load result into dst (coroutine opcodes)
    data class ResumeValue(val dst: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.RESUME_VALUE
        /**
         * Both resume instructions are single-register forms, 2 bytes each.
         */
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    // 0x72 — resume exception: if resumed with exception, load it into dst (coroutine opcodes)
    data class ResumeException(val dst: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.RESUME_EXCEPTION
        override fun encode() = encodeSingleReg(opcode, dst)
    }

    // 0x73 — launch coroutine: fire-and-forget
    // [0x73][fnIdx_hi][fnIdx_lo][nArgs][args...][scopeReg]
    data class Launch(val fnIdx: Int, val args: List<Int>, val scopeReg: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.LAUNCH
        override fun encode(): ByteArray {
            // [opcode(1)][fnIdx_hi(1)][fnIdx_lo(1)][nArgs(1)][args...][scopeReg(1)]
            val buf = ByteArray(5 + args.size)
            buf[0] = opcode
            buf[1] = (fnIdx shr 8).toByte(); buf[2] = fnIdx.toByte()
            buf[3] = args.size.toByte()
            // The argument registers start at index 4, after the count byte at index 3.
            encodeVarArgs(buf, 4, args)
            // scopeReg is the last byte, placed after the variable-length argument list. For
            // example, args [1, 2] with scopeReg 9 give [op, hi, lo, 2, 1, 2, 9], which is 7 = 5 +
            // 2 bytes.
            buf[4 + args.size] = scopeReg.toByte()
            return buf
        }
    }

    // 0x74 — async: spawn coroutine, store Deferred in dst
    // [0x74][dst][fnIdx_hi][fnIdx_lo][nArgs][args...][scopeReg]
    data class Async(val dst: Int, val fnIdx: Int, val args: List<Int>, val scopeReg: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.ASYNC
        override fun encode(): ByteArray {
            // [opcode(1)][dst(1)][fnIdx_hi(1)][fnIdx_lo(1)][nArgs(1)][args...][scopeReg(1)]
            val buf = ByteArray(6 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte()
            buf[2] = (fnIdx shr 8).toByte(); buf[3] = fnIdx.toByte()
            buf[4] = args.size.toByte()
            encodeVarArgs(buf, 5, args)
            // Shifted one place by dst: the arguments fill 5 until 4 + args.size, and scopeReg
            // takes the final byte at 5 + args.size.
            buf[5 + args.size] = scopeReg.toByte()
            return buf
        }
    }

    // 0x75 — await: suspend until Deferred[deferredReg] completes, store result in dst
    data class Await(val dst: Int, val deferredReg: Int) : KBCInstruction() {
        override val opcode get() = KBCOpcode.AWAIT
        /**
         * Two registers in the order dst, deferredReg.
         */
        override fun encode() = encodeTwoReg(opcode, dst, deferredReg)
    }

    // 0x76 — withContext(dispatcherCapId, fnIdx, args): switch dispatcher, run function
    // [0x76][dispatcherCapId_hi][dispatcherCapId_lo][fnIdx_hi][fnIdx_lo][nArgs][args...]
    data class WithContext(val dispatcherCapId: Int, val fnIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode get() = KBCOpcode.WITH_CONTEXT
        override fun encode(): ByteArray {
            // A 6-byte header (opcode, two bytes of dispatcherCapId, two bytes of fnIdx, count)
            // followed by the argument registers. There is no scope or destination byte.
            val buf = ByteArray(6 + args.size)
            buf[0] = opcode
            buf[1] = (dispatcherCapId shr 8).toByte(); buf[2] = dispatcherCapId.toByte()
            buf[3] = (fnIdx shr 8).toByte(); buf[4] = fnIdx.toByte()
            buf[5] = args.size.toByte()
            // The arguments begin at index 6, right after the count.
            encodeVarArgs(buf, 6, args)
            return buf
        }
    }

    // ── Compose ───────────────────────────────────────────────────────────────

    data class ComposeCall(val composableIdx: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.COMPOSE_CALL
        // Calls a composable by index with the given argument registers.
        override fun encode() = ByteArray(4 + args.size).also {
            // Inside also, it refers to the new array, and also returns that same array. encode
            // therefore yields the filled buffer without an explicit return.
            it[0] = opcode
            it[1] = (composableIdx shr 8).toByte(); it[2] = composableIdx.toByte()
            it[3] = args.size.toByte()
            encodeVarArgs(it, 4, args)
        }
    }
    data class ComposeRemember(val dst: Int, val calcFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.COMPOSE_REMEMBER
        // Remembers the result of calcFn() under the given key registers.
        override fun encode() = ByteArray(5 + keys.size).also {
            // dst sits at index 1, before calcFnIdx. The key registers follow the count byte from
            // index 5, so an empty key list gives a 5-byte encoding.
            it[0] = opcode; it[1] = dst.toByte()
            it[2] = (calcFnIdx shr 8).toByte(); it[3] = calcFnIdx.toByte()
            it[4] = keys.size.toByte()
            encodeVarArgs(it, 5, keys)
        }
    }
    data class ComposeState(val dst: Int, val initialReg: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.COMPOSE_STATE
        // Creates Compose state from an initial register value.
        override fun encode() = encodeTwoReg(opcode, dst, initialReg)
    }
    data class ComposeDerived(val dst: Int, val calcFnIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.COMPOSE_DERIVED
        // Creates derived state from a KBC calculation function.
        override fun encode() = encodeRegShort(opcode, dst, calcFnIdx)
    }

// ── Flow ──────────────────────────────────────────────────────────────
    data class FlowEmit(val flowReg: Int, val valueReg: Int) : KBCInstruction() {
        /**
         * Both members sit on one line. The encoding is the 3-byte two-register form, with the
         * flow register first and the value register second.
         */
        override val opcode: Byte get() = KBCOpcode.FLOW_EMIT;    override fun encode() = encodeTwoReg(opcode, flowReg, valueReg)
    }
    data class FlowCollect(val flowReg: Int, val collectorFnIdx: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.FLOW_COLLECT
        /**
         * The collector is referenced by a 16-bit function index, not by a register, so the layout
         * is register then short.
         */
        override fun encode() = encodeRegShort(opcode, flowReg, collectorFnIdx)
    }
    data class CollectAsState(val dst: Int, val flowReg: Int, val initialReg: Int) : KBCInstruction() {
        override val opcode: Byte get() = KBCOpcode.COLLECT_AS_STATE
        /**
         * The three-register form in the order dst, flowReg, initialReg.
         */
        override fun encode() = encodeThreeReg(opcode, dst, flowReg, initialReg)
    }

    // ── String operations ────────────────────────────────────────────────────

    /** dst = concat(args...) */
    data class StringConcat(val dst: Int, val args: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.STRING_CONCAT
        override fun encode(): ByteArray {
            // A 3-byte header (opcode, dst, count) followed by one byte per operand register.
            // Operands are written in list order, so their order in the list is the order in the
            // encoding.
            val buf = ByteArray(3 + args.size)
            buf[0] = opcode; buf[1] = dst.toByte(); buf[2] = args.size.toByte()
            encodeVarArgs(buf, 3, args)
            return buf
        }
    }

    // ── Compose interop ───────────────────────────────────────────────────────

    /** dst = ambient value for [ambientCapId] */
    data class ComposeAmbientRead(val dst: Int, val ambientCapId: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.COMPOSE_AMBIENT_READ
        /**
         * ambientCapId is a 16-bit id written after dst, 4 bytes in total.
         */
        override fun encode() = encodeRegShort(opcode, dst, ambientCapId)
    }

    /** LaunchedEffect(keys) { effectFn } */
    data class ComposeLaunchedEffect(val effectFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.COMPOSE_LAUNCHED_EFFECT
        override fun encode(): ByteArray {
            // A 4-byte header (opcode, two bytes of effectFnIdx, count) plus one byte per key
            // register. There is no destination byte.
            val buf = ByteArray(4 + keys.size)
            buf[0] = opcode
            buf[1] = (effectFnIdx shr 8).toByte(); buf[2] = effectFnIdx.toByte()
            buf[3] = keys.size.toByte()
            encodeVarArgs(buf, 4, keys)
            return buf
        }
    }

    /** SideEffect { effectFn } */
    data class ComposeSideEffect(val effectFnIdx: Int, val keys: List<Int>) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.COMPOSE_SIDE_EFFECT
        override fun encode(): ByteArray {
            // Byte for byte the same layout as ComposeLaunchedEffect: the function index, then the
            // key count and key registers. Only the opcode differs.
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
        override val opcode: Byte = KBCOpcode.COMPOSE_DISPOSABLE_EFFECT
        override fun encode(): ByteArray {
            // The same layout as the other two effect instructions: opcode, two bytes of
            // effectFnIdx, key count, then the key registers.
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
        override val opcode: Byte = KBCOpcode.COMPOSE_KEY
        /**
         * 4 bytes: the key register, then bodyFnIdx as a big-endian short.
         */
        override fun encode() = encodeRegShort(opcode, keyReg, bodyFnIdx)
    }

    // ── String operations ─────────────────────────────────────────────────

    data class StringLength(
        val dst: Int,
        val src: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.STRING_LENGTH
        /**
         * 3 bytes: dst, then the source string register.
         */
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    data class StringSubstr(
        val dst:      Int,
        val src:      Int,
        val startReg: Int,
        val endReg:   Int,
    ) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.STRING_SUBSTR
        /**
         * encodeFourReg writes 5 bytes: dst, src, startReg, endReg. The bounds are registers, not
         * literal offsets.
         */
        override fun encode() = encodeFourReg(opcode, dst, src, startReg, endReg)
    }

    data class IntToString(
        val dst: Int,
        val src: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.INT_TO_STRING
        /**
         * The two-register form, dst then src.
         */
        override fun encode() = encodeTwoReg(opcode, dst, src)
    }

    // ── Cast ──────────────────────────────────────────────────────────────

    data class Cast(
        val dst:     Int,
        val src:     Int,
        val typeIdx: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.CAST
        /**
         * Cast and SafeCast share the 5-byte register, register, short layout. Only the opcode
         * byte tells them apart.
         */
        override fun encode() = encodeRegRegShort(opcode, dst, src, typeIdx)
    }

    data class SafeCast(
        val dst:     Int,
        val src:     Int,
        val typeIdx: Int,
    ) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.SAFE_CAST
        override fun encode() = encodeRegRegShort(opcode, dst, src, typeIdx)
    }

    // ── Boxing / unboxing ─────────────────────────────────────────────────

    data class UnboxInt (val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = KBCOpcode.UNBOX_INT; override fun encode() = encodeTwoReg(opcode, dst, src) }
    /**
     * The box and unbox instructions all use the 3-byte two-register form, dst before src, and
     * differ only in opcode.
     */
    data class BoxInt   (val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = KBCOpcode.BOX_INT; override fun encode() = encodeTwoReg(opcode, dst, src) }
    data class UnboxLong(val dst: Int, val src: Int) : KBCInstruction() { override val opcode: Byte = KBCOpcode.UNBOX_LONG; override fun encode() = encodeTwoReg(opcode, dst, src) }

    // Layouts used below:
    //   N   none                      opcode
    //   RR  two registers             opcode + R + R

    /** Box the long in `src` into `dst`. layout [RR] */
    data class BoxLong(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.BOX_LONG
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the float in `src` into `dst`. layout [RR] */
    data class UnboxFloat(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.UNBOX_FLOAT
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the float in `src` into `dst`. layout [RR] */
    data class BoxFloat(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.BOX_FLOAT
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the double in `src` into `dst`. layout [RR] */
    data class UnboxDouble(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.UNBOX_DOUBLE
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the double in `src` into `dst`. layout [RR] */
    data class BoxDouble(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.BOX_DOUBLE
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Unbox the boolean in `src` into `dst`. layout [RR] */
    data class UnboxBoolean(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.UNBOX_BOOLEAN
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    /** Box the boolean in `src` into `dst`. layout [RR] */
    data class BoxBoolean(val dst: Int, val src: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.BOX_BOOLEAN
        override fun encode(): ByteArray = encodeTwoReg(opcode, dst, src)
    }

    // ── Debug instructions ────────────────────────────────────────────────────

    /** Debug print of register [reg]. */
    data class DebugPrint(val reg: Int) : KBCInstruction() {
        override val opcode: Byte = KBCOpcode.DEBUG_PRINT
        /**
         * 2 bytes: opcode, then the register to print.
         */
        override fun encode() = encodeSingleReg(opcode, reg)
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
        override val opcode: Byte = KBCOpcode.CONSTRUCT_JVM
        override fun encode(): ByteArray {
            // Each parameter becomes its index byte followed by its encoded bytes copied as they
            // are. No length is written per value, so the stream alone does not mark where one
            // value ends and the next index begins.
            val paramBytes: List<Byte> = params.flatMap { (idx, enc) ->
                listOf(idx.toByte()) + enc.toList()
            }
            // The order is opcode, dst, adapterId high, adapterId low, parameter count, then the
            // flattened parameters. For example, dst 2, adapterId 258 and params [(0, [5,6]), (1,
            // [7])] give [op, 2, 1, 2, 2, 0, 5, 6, 1, 7].
            return byteArrayOf(opcode, dst.toByte()) +
                    byteArrayOf((adapterId.toInt() shr 8).toByte(), adapterId.toByte()) +
                    byteArrayOf(params.size.toByte()) +
                    paramBytes.toByteArray()
        }

        // Parameter values are arrays, so they are compared by content.
        override fun equals(other: Any?): Boolean {
            // Declaring equals here stops the data class from generating one. The generated
            // version would compare ByteArray values by identity, so two instructions with equal
            // bytes would be unequal.
            if (this === other) return true
            if (other !is ConstructJvm) return false
            // The size check is needed because zip stops at the shorter list. Without it, [(0, a)]
            // would equal [(0, a), (1, b)]. After it, index and content are compared pair by pair,
            // in order.
            return dst == other.dst &&
                    adapterId == other.adapterId &&
                    params.size == other.params.size &&
                    params.zip(other.params).all { (a, b) ->
                        a.first == b.first && a.second.contentEquals(b.second)
                    }
        }

        /**
         * hashCode must match the content-based equals. contentHashCode gives equal hashes for
         * arrays with equal bytes, whereas the identity hash of a ByteArray would break HashMap
         * and HashSet lookups for equal instances.
         */
        override fun hashCode(): Int {
            var result = dst
            result = 31 * result + adapterId.hashCode()
            params.forEach { (idx, bytes) ->
                result = 31 * result + idx
                // Each parameter's index and byte content are folded in with the usual
                // multiply-by-31 step. Parameter order therefore changes the hash, just as it
                // changes equality.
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
        override val opcode: Byte = KBCOpcode.COMPOSABLE_CALL
        override fun encode(): ByteArray {
            // As in ConstructJvm, each parameter is its index byte followed by its raw encoded
            // bytes, with no per-value length.
            val paramBytes: List<Byte> = params.flatMap { (idx, enc) ->
                listOf(idx.toByte()) + enc.toList()
            }
            // The same layout as ConstructJvm without the dst byte: opcode, adapterId high,
            // adapterId low, count, then the parameters.
            return byteArrayOf(opcode) +
                    byteArrayOf((adapterId.toInt() shr 8).toByte(), adapterId.toByte()) +
                    byteArrayOf(params.size.toByte()) +
                    paramBytes.toByteArray()
        }

        // Parameter values are arrays, so they are compared by content.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ComposableCall) return false
            // There is no dst to compare. Equality rests on adapterId and the parameters in order,
            // with arrays compared by content. The size check guards against zip truncating the
            // longer list.
            return adapterId == other.adapterId &&
                    params.size == other.params.size &&
                    params.zip(other.params).all { (a, b) ->
                        a.first == b.first && a.second.contentEquals(b.second)
                    }
        }

        override fun hashCode(): Int {
            // The hash starts from adapterId instead of dst, then folds in each parameter's index
            // and content hash in order.
            var result = adapterId.hashCode()
            params.forEach { (idx, bytes) ->
                result = 31 * result + idx
                result = 31 * result + bytes.contentHashCode()
            }
            return result
        }
    }
}

// ─── Format helpers ──────────────────────────────────────────────────────────

internal fun encodeNoArgs(op: Byte) = byteArrayOf(op)
/**
 * Every helper writes the opcode first. Each Int register keeps only its low 8 bits through
 * toByte, so 300 becomes 44 and -1 becomes 0xFF.
 */
internal fun encodeSingleReg(op: Byte, r: Int) = byteArrayOf(op, r.toByte())
internal fun encodeTwoReg(op: Byte, r1: Int, r2: Int) = byteArrayOf(op, r1.toByte(), r2.toByte())
internal fun encodeThreeReg(op: Byte, r1: Int, r2: Int, r3: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), r3.toByte())
internal fun encodeFourReg(op: Byte, r1: Int, r2: Int, r3: Int, r4: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), r3.toByte(), r4.toByte())
/**
 * The 16-bit operand is written high byte first. s = 300 gives 1, 44, and bits above 16 are
 * dropped.
 */
internal fun encodeRegShort(op: Byte, r: Int, s: Int) =
    byteArrayOf(op, r.toByte(), (s shr 8).toByte(), s.toByte())
internal fun encodeRegRegShort(op: Byte, r1: Int, r2: Int, s: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), (s shr 8).toByte(), s.toByte())
internal fun encodeRegShortReg(op: Byte, r1: Int, s: Int, r2: Int) =
    byteArrayOf(op, r1.toByte(), (s shr 8).toByte(), s.toByte(), r2.toByte())
/**
 * Four bytes, most significant first. v = 1000 gives 0, 0, 3, 232, and negative values keep their
 * two's-complement bits.
 */
internal fun encodeInt(op: Byte, v: Int) =
    byteArrayOf(op, (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
internal fun encodeRegInt(op: Byte, r: Int, v: Int) =
    byteArrayOf(op, r.toByte(), (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
/**
 * 7 bytes: opcode, v as four big-endian bytes, then s as two.
 */
internal fun encodeIntShort(op: Byte, v: Int, s: Int) = byteArrayOf(
    op,
    (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte(),
    (s shr 8).toByte(), s.toByte()
)
/**
 * 7 bytes: opcode, two register bytes, then v as four big-endian bytes.
 */
internal fun encodeTwoRegInt(op: Byte, r1: Int, r2: Int, v: Int) = byteArrayOf(
    op, r1.toByte(), r2.toByte(),
    (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()
)
/**
 * The caller sizes buf and chooses offset. This function only writes each register's low byte at
 * offset + i, so a buffer too short for the list throws ArrayIndexOutOfBoundsException.
 */
internal fun encodeVarArgs(buf: ByteArray, offset: Int, args: List<Int>) {
    args.forEachIndexed { i, v -> buf[offset + i] = v.toByte() }
}
