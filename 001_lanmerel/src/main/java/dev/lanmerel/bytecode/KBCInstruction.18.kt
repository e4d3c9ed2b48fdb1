package dev.lanmerel.bytecode

// ─── Format helpers ──────────────────────────────────────────────────────────

internal fun encodeNoArgs(op: Byte) = byteArrayOf(op)
/**
 * Each register takes one byte and toByte keeps only the low 8 bits, so index 256 encodes as 0.
 */
internal fun encodeSingleReg(op: Byte, r: Int) = byteArrayOf(op, r.toByte())
internal fun encodeTwoReg(op: Byte, r1: Int, r2: Int) = byteArrayOf(op, r1.toByte(), r2.toByte())
internal fun encodeThreeReg(op: Byte, r1: Int, r2: Int, r3: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), r3.toByte())
internal fun encodeFourReg(op: Byte, r1: Int, r2: Int, r3: Int, r4: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), r3.toByte(), r4.toByte())
/**
 * The 16-bit operand is big-endian: 0x1234 gives 0x12 then 0x34. Bits above 16 are dropped.
 */
internal fun encodeRegShort(op: Byte, r: Int, s: Int) =
    byteArrayOf(op, r.toByte(), (s shr 8).toByte(), s.toByte())
internal fun encodeRegRegShort(op: Byte, r1: Int, r2: Int, s: Int) =
    byteArrayOf(op, r1.toByte(), r2.toByte(), (s shr 8).toByte(), s.toByte())
internal fun encodeRegShortReg(op: Byte, r1: Int, s: Int, r2: Int) =
    byteArrayOf(op, r1.toByte(), (s shr 8).toByte(), s.toByte(), r2.toByte())
/**
 * Four bytes, high byte first; -1 encodes as FF FF FF FF.
 */
internal fun encodeInt(op: Byte, v: Int) =
    byteArrayOf(op, (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
internal fun encodeRegInt(op: Byte, r: Int, v: Int) =
    byteArrayOf(op, r.toByte(), (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
internal fun encodeIntShort(op: Byte, v: Int, s: Int) = byteArrayOf(
    op,
    (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte(),
    (s shr 8).toByte(), s.toByte()
)
internal fun encodeTwoRegInt(op: Byte, r1: Int, r2: Int, v: Int) = byteArrayOf(
    op, r1.toByte(), r2.toByte(),
    (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()
)
/**
 * Writes into buf in place, one byte per arg, so buf needs at least offset + args.size bytes.
 */
internal fun encodeVarArgs(buf: ByteArray, offset: Int, args: List<Int>) {
    args.forEachIndexed { i, v -> buf[offset + i] = v.toByte() }
}
