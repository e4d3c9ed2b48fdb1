/*
 * Defines the tagged value format for KBC node fields. Each variant of the sealed class writes a
 * one-byte tag followed by a payload into a KBCCodeBuffer, and reports that payload's length
 * through byteSize. The payload has a fixed size, except for closures, where it is prefixed by a
 * count. The companion's decode reverses this from a raw ByteArray: it switches on the tag byte
 * and returns the rebuilt value with the number of bytes it used, so a caller can advance its
 * offset to the next value. Multi-byte payloads are read most significant byte first, and encode,
 * byteSize and the decode branch for each tag must agree on length, or every later value is read
 * from the wrong offset.
 */
package dev.lanmerel.bytecode

/**
 * Typed value in KBC.
 *
 * Every field in every node is encoded as [tag:1][payload:N].
 * The JVM interpreter dispatches on the first byte (tag) to
 * decode the value — a constrained polymorphic dispatch over a
 * fixed vocabulary known at compile time.
 *
 * A KBCValue never holds symbolic names, only numeric indices
 * into pools or compact sentinel tags for compile-time constants
 * (colors, arrangements, alignments, etc.).
 */
sealed class KBCValue {

    /**
     * Writes the tag first, then the payload, for exactly byteSize() bytes; decoding the result
     * gives back an equal value as long as each payload fits its wire width.
     */
    abstract fun encode(buffer: KBCCodeBuffer)
    /**
     * Lets callers size or lay out a node before encoding; it must equal both the bytes encode
     * writes and the count decode returns for the same tag.
     */
    abstract fun byteSize(): Int

    // ── Primitives ────────────────────────────────────────────────────────────
    data object Default : KBCValue() {
        /**
         * Tag-only value with no payload; decode returns this same singleton, so equality holds by
         * identity.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_DEFAULT.toInt()) }
        override fun byteSize() = 1
    }
    data object Null : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_NULL.toInt()) }
        override fun byteSize() = 1
    }
    data class Bool(val value: Boolean) : KBCValue() {
        /**
         * A boolean takes a full byte, 1 for true and 0 for false; decode treats any nonzero byte
         * as true, so a stored 2 also reads back as Bool(true).
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_BOOL.toInt()); buffer.writeByte(if (value) 1 else 0) }
        override fun byteSize() = 2
    }
    data class IntVal(val value: Int) : KBCValue() {
        /**
         * The whole 32-bit range survives, since decode rebuilds the int from four bytes without
         * losing the sign bit.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_INT.toInt()); buffer.writeInt(value) }
        override fun byteSize() = 5
    }
    data class FloatVal(val value: Float) : KBCValue() {
        /**
         * Stores the IEEE 754 bit pattern from toRawBits so NaN payloads are kept as written;
         * decode applies Float.fromBits to the same four bytes.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_FLOAT.toInt()); buffer.writeInt(value.toRawBits()) }
        override fun byteSize() = 5
    }
    data class StringLiteral(val poolIndex: Int) : KBCValue() {
        /**
         * decode reads the index as an unsigned 16-bit number, giving 0..65535, so only indices in
         * that range come back as an equal StringLiteral.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_STRING_LITERAL.toInt()); buffer.writeShort(poolIndex) }
        override fun byteSize() = 3
    }

    // ── Spatial sentinels ─────────────────────────────────────────────────────
    data class Dp(val value: Float) : KBCValue() {
        /**
         * Same four-byte float layout as FloatVal; only the tag separates a Dp from a plain float,
         * so the reader learns the unit from the tag alone.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_DP.toInt()); buffer.writeInt(value.toRawBits()) }
        override fun byteSize() = 5
    }
    data class Sp(val value: Float) : KBCValue() {
        /**
         * Mirrors Dp under its own tag, so the two units never collide on the wire.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_SP.toInt()); buffer.writeInt(value.toRawBits()) }
        override fun byteSize() = 5
    }
    data object TextUnitUnspecified : KBCValue() {
        /**
         * Marker values like this carry no payload; the tag alone tells the reader the value is
         * unspecified.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_TEXT_UNIT_UNSPECIFIED.toInt()) }
        override fun byteSize() = 1
    }
    data object DpUnspecified : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_DP_UNSPECIFIED.toInt()) }
        override fun byteSize() = 1
    }

    // ── Colour sentinel ───────────────────────────────────────────────────────
    data class ColorARGB(val argb: Int) : KBCValue() {
        /**
         * The packed ARGB int is written as four bytes and rebuilt by readInt, so a colour with
         * alpha 0xFF comes back as the same negative Int.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_COLOR_ARGB.toInt()); buffer.writeInt(argb) }
        override fun byteSize() = 5
    }
    data object ColorUnspecified : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_COLOR_UNSPECIFIED.toInt()) }
        override fun byteSize() = 1
    }

    // ── Type sentinels (fixed vocabulary — compile-time known) ───────────────
    data class FontWeightInt(val weight: Int) : KBCValue() {
        /**
         * The weight goes out in 16 bits and decode reads it with readUShort, so only weights in
         * 0..65535 round-trip; for a weight of 700, decode expects the bytes 0x02 0xBC.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_FONT_WEIGHT.toInt()); buffer.writeShort(weight) }
        override fun byteSize() = 3
    }
    data class FontStyleId(val id: Byte) : KBCValue() {
        /**
         * Enum-like ids are raw signed bytes, and decode hands the byte back unmasked, so an id of
         * -1 stays -1 rather than becoming 255.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_FONT_STYLE.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class TextAlignId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_TEXT_ALIGN.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class TextOverflowId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_TEXT_OVERFLOW.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class TextDecorationId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_TEXT_DECORATION.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class TextStyleTokenId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_TEXT_STYLE_TOKEN.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class FontFamilyTokenId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_FONT_FAMILY_TOKEN.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class VisualTransformationId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_VISUAL_TRANSFORMATION.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class VerticalArrangementId(val id: Byte) : KBCValue() {
        /**
         * Each id class writes its own tag even though the payload shape is the same, so decode
         * can rebuild the right class from the tag.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_VERTICAL_ARRANGEMENT.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class HorizontalArrangementId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_HORIZONTAL_ARRANGEMENT.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    /** Arrangement.spacedBy(spaceDp, alignment) — spaceDp as raw float bits, followed by a one-byte alignment id. */
    data class ArrangementSpacedBy(val spaceDp: Float, val alignmentId: Byte) : KBCValue() {
        /**
         * Layout is tag, four float bytes, then the alignment byte; decode reads the alignment at
         * offset + 5, which depends on this order.
         */
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_ARRANGEMENT_SPACED_BY.toInt())
            buffer.writeInt(spaceDp.toRawBits())
            buffer.writeByte(alignmentId.toInt())
        }
        /**
         * One tag byte, four float bytes and one alignment byte make 6, the longest of the
         * fixed-size values.
         */
        override fun byteSize() = 6
    }
    data class HorizontalAlignmentId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_HORIZONTAL_ALIGNMENT.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class VerticalAlignmentId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_VERTICAL_ALIGNMENT.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class ContentScaleId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_CONTENT_SCALE.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class ContentAlignmentId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_CONTENT_ALIGNMENT.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class KeyboardTypeId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_KEYBOARD_TYPE.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class ImeActionId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_IME_ACTION.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }
    data class CapitalizationId(val id: Byte) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_CAPITALIZATION.toInt()); buffer.writeByte(id.toInt()) }
        override fun byteSize() = 2
    }

    // ── Register / reference indices ──────────────────────────────────────────
    data class Register(val index: Int) : KBCValue() {      // general register (u8)
        /**
         * The index occupies one byte and decode masks it with 0xFF, so indices in 0..255
         * round-trip: 200 decodes as 200 rather than -56.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_REGISTER.toInt()); buffer.writeByte(index) }
        override fun byteSize() = 2
    }
    data class ListRegister(val index: Int) : KBCValue() {  // list register (u8)
        /**
         * Same one-byte unsigned layout as Register under a separate tag, so the reader can tell
         * list registers apart from general ones.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_LIST_REGISTER.toInt()); buffer.writeByte(index) }
        override fun byteSize() = 2
    }
    data class ModifierRef(val tableIndex: Int) : KBCValue() {
        /**
         * decode reads the table index as unsigned 16-bit, so it can only produce entries
         * 0..65535.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_MODIFIER_REF.toInt()); buffer.writeShort(tableIndex) }
        override fun byteSize() = 3
    }
    data class FunctionRef(val fnIndex: Int) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_FUNCTION_REF.toInt()); buffer.writeShort(fnIndex) }
        override fun byteSize() = 3
    }
    data object NoCallback : KBCValue() {
        /**
         * A tag distinct from Null, so a callback slot can say it has none without using the
         * general null marker.
         */
        override fun encode(buffer: KBCCodeBuffer) { buffer.writeByte(TAG_NO_CALLBACK.toInt()) }
        override fun byteSize() = 1
    }

    // ── Closure ref ───────────────────────────────────────────────────────────
    // TAG_CLOSURE_REF: tag:1 + u16 fnIndex + u8 captureCount + u8[captureCount] capturedRegs
    data class ClosureRef(val fnIndex: Int, val capturedRegs: IntArray) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            // Order matters: decode reads fnIndex at offset + 1, the count at offset + 3 and the
            // registers from offset + 4.
            buffer.writeByte(TAG_CLOSURE_REF.toInt())
            buffer.writeShort(fnIndex)
            // The count is a single byte, and decode reads it back as 0..255, so it bounds how
            // many captured registers can be described; each register is likewise one byte, read
            // back unsigned.
            buffer.writeByte(capturedRegs.size)
            for (r in capturedRegs) buffer.writeByte(r)
        }
        /**
         * Variable length: with three captured registers this is 1 + 2 + 1 + 3 = 7, the same count
         * decode returns.
         */
        override fun byteSize() = 1 + 2 + 1 + capturedRegs.size
        /**
         * Overridden because a data class compares IntArray properties by reference; contentEquals
         * makes two closures with the same function and registers equal.
         */
        override fun equals(other: Any?) = other is ClosureRef && fnIndex == other.fnIndex && capturedRegs.contentEquals(other.capturedRegs)
        /**
         * Uses contentHashCode to agree with equals, so equal closures hash alike in sets and
         * maps.
         */
        override fun hashCode() = 31 * fnIndex + capturedRegs.contentHashCode()
    }

    // ── Companion: tag constants + decoder ───────────────────────────────────
    companion object {
        // Tag bytes (1 byte each)
        const val TAG_DEFAULT               : Byte = 0x00
        /**
         * Each tag must be unique: decode matches the first byte against these constants in order,
         * so a duplicate would leave the later branch unreachable.
         */
        const val TAG_NULL                  : Byte = 0x01
        const val TAG_BOOL                  : Byte = 0x02
        const val TAG_INT                   : Byte = 0x03
        const val TAG_FLOAT                 : Byte = 0x04
        const val TAG_STRING_LITERAL        : Byte = 0x05
        const val TAG_DP                    : Byte = 0x06
        const val TAG_SP                    : Byte = 0x07
        const val TAG_TEXT_UNIT_UNSPECIFIED : Byte = 0x08
        const val TAG_DP_UNSPECIFIED        : Byte = 0x09
        const val TAG_COLOR_ARGB            : Byte = 0x0A
        const val TAG_COLOR_UNSPECIFIED     : Byte = 0x0B
        const val TAG_FONT_WEIGHT           : Byte = 0x0C
        const val TAG_FONT_STYLE            : Byte = 0x0D
        const val TAG_TEXT_ALIGN            : Byte = 0x0E
        const val TAG_TEXT_OVERFLOW         : Byte = 0x0F
        const val TAG_TEXT_DECORATION       : Byte = 0x10
        const val TAG_TEXT_STYLE_TOKEN      : Byte = 0x11
        const val TAG_VERTICAL_ARRANGEMENT  : Byte = 0x12
        const val TAG_HORIZONTAL_ARRANGEMENT: Byte = 0x13
        const val TAG_HORIZONTAL_ALIGNMENT  : Byte = 0x14
        const val TAG_VERTICAL_ALIGNMENT    : Byte = 0x15
        const val TAG_CONTENT_SCALE         : Byte = 0x16
        const val TAG_CONTENT_ALIGNMENT     : Byte = 0x17
        const val TAG_KEYBOARD_TYPE         : Byte = 0x18
        const val TAG_IME_ACTION            : Byte = 0x19
        const val TAG_CAPITALIZATION        : Byte = 0x1A
        const val TAG_VISUAL_TRANSFORMATION : Byte = 0x1B
        const val TAG_FONT_FAMILY_TOKEN     : Byte = 0x1C
        /**
         * Values 0x1D to 0x1F have no tag, so decode rejects them through its else branch;
         * register and reference tags start at 0x20.
         */
        const val TAG_REGISTER              : Byte = 0x20
        const val TAG_LIST_REGISTER         : Byte = 0x21
        const val TAG_MODIFIER_REF          : Byte = 0x22
        const val TAG_FUNCTION_REF          : Byte = 0x23
        const val TAG_NO_CALLBACK           : Byte = 0x24
        const val TAG_CLOSURE_REF           : Byte = 0x25
        const val TAG_ARRANGEMENT_SPACED_BY : Byte = 0x26  // spaceDp(4) + alignmentId(1)

        /** Decodes a KBCValue at [offset] in [buffer]. Returns Pair(value, bytesConsumed). */
        fun decode(buffer: ByteArray, offset: Int): Pair<KBCValue, Int> {
            // There is no bounds check: an offset past the end, or a cut-short payload, raises
            // ArrayIndexOutOfBoundsException, while an unknown tag raises IllegalArgumentException
            // whose message shows the tag as two uppercase hex digits, so a byte of -1 prints as
            // 0xFF.
            return when (val tag = buffer[offset]) {
                TAG_DEFAULT                -> Default to 1
                TAG_NULL                   -> Null to 1
                TAG_NO_CALLBACK            -> NoCallback to 1
                TAG_TEXT_UNIT_UNSPECIFIED  -> TextUnitUnspecified to 1
                TAG_DP_UNSPECIFIED         -> DpUnspecified to 1
                TAG_COLOR_UNSPECIFIED      -> ColorUnspecified to 1
                // Two-byte values read their payload at offset + 1; enum-style ids keep the signed
                // byte, while the register cases below are masked to 0..255.
                TAG_BOOL                   -> Bool(buffer[offset + 1] != 0.toByte()) to 2
                TAG_FONT_STYLE             -> FontStyleId(buffer[offset + 1]) to 2
                TAG_TEXT_ALIGN             -> TextAlignId(buffer[offset + 1]) to 2
                TAG_TEXT_OVERFLOW          -> TextOverflowId(buffer[offset + 1]) to 2
                TAG_TEXT_DECORATION        -> TextDecorationId(buffer[offset + 1]) to 2
                TAG_TEXT_STYLE_TOKEN       -> TextStyleTokenId(buffer[offset + 1]) to 2
                TAG_VERTICAL_ARRANGEMENT   -> VerticalArrangementId(buffer[offset + 1]) to 2
                TAG_HORIZONTAL_ARRANGEMENT -> HorizontalArrangementId(buffer[offset + 1]) to 2
                TAG_HORIZONTAL_ALIGNMENT   -> HorizontalAlignmentId(buffer[offset + 1]) to 2
                TAG_VERTICAL_ALIGNMENT     -> VerticalAlignmentId(buffer[offset + 1]) to 2
                TAG_CONTENT_SCALE          -> ContentScaleId(buffer[offset + 1]) to 2
                TAG_CONTENT_ALIGNMENT      -> ContentAlignmentId(buffer[offset + 1]) to 2
                TAG_KEYBOARD_TYPE          -> KeyboardTypeId(buffer[offset + 1]) to 2
                TAG_IME_ACTION             -> ImeActionId(buffer[offset + 1]) to 2
                TAG_CAPITALIZATION         -> CapitalizationId(buffer[offset + 1]) to 2
                TAG_VISUAL_TRANSFORMATION  -> VisualTransformationId(buffer[offset + 1]) to 2
                TAG_FONT_FAMILY_TOKEN      -> FontFamilyTokenId(buffer[offset + 1]) to 2
                // Masking with 0xFF turns a stored byte 0xC8 into 200 rather than -56.
                TAG_REGISTER               -> Register(buffer[offset + 1].toInt() and 0xFF) to 2
                TAG_LIST_REGISTER          -> ListRegister(buffer[offset + 1].toInt() and 0xFF) to 2

                // Five-byte values read the four bytes after the tag; Float.fromBits reverses the
                // toRawBits used by encode.
                TAG_INT   -> IntVal(readInt(buffer, offset + 1)) to 5
                TAG_FLOAT -> FloatVal(Float.fromBits(readInt(buffer, offset + 1))) to 5
                TAG_DP    -> Dp(Float.fromBits(readInt(buffer, offset + 1))) to 5
                TAG_SP    -> Sp(Float.fromBits(readInt(buffer, offset + 1))) to 5
                TAG_COLOR_ARGB -> ColorARGB(readInt(buffer, offset + 1)) to 5

                // readUShort never yields a negative number, so FontWeightInt, StringLiteral,
                // ModifierRef and FunctionRef always decode in 0..65535.
                TAG_FONT_WEIGHT     -> FontWeightInt(readUShort(buffer, offset + 1)) to 3
                TAG_STRING_LITERAL  -> StringLiteral(readUShort(buffer, offset + 1)) to 3
                TAG_MODIFIER_REF    -> ModifierRef(readUShort(buffer, offset + 1)) to 3
                TAG_FUNCTION_REF    -> FunctionRef(readUShort(buffer, offset + 1)) to 3
                // The alignment byte sits after the four float bytes, at offset + 5, and is kept
                // signed like the other ids.
                TAG_ARRANGEMENT_SPACED_BY -> ArrangementSpacedBy(
                    Float.fromBits(readInt(buffer, offset + 1)), buffer[offset + 5]) to 6
                TAG_CLOSURE_REF -> {
                    val fnIndex = readUShort(buffer, offset + 1)
                    val count   = buffer[offset + 3].toInt() and 0xFF
                    // Registers follow the count from offset + 4, one unsigned byte each; a count
                    // of 0 gives an empty array and a total length of 4.
                    val regs    = IntArray(count) { buffer[offset + 4 + it].toInt() and 0xFF }
                    ClosureRef(fnIndex, regs) to (1 + 2 + 1 + count)
                }

                else -> throw IllegalArgumentException("Unknown KBCValue tag: 0x${(tag.toInt() and 0xFF).toString(16).uppercase().padStart(2,'0')} at offset $offset")
            }
        }

        /**
         * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258, and a first byte of 0x80 or more gives a
         * negative Int; each byte is masked first so the sign extension from toInt does not spill
         * into higher bits.
         */
        private fun readInt(b: ByteArray, o: Int): Int =
            ((b[o].toInt() and 0xFF) shl 24) or
            ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or
            (b[o + 3].toInt() and 0xFF)

        /**
         * Two bytes, most significant first, always in 0..65535: bytes 0xFF 0xFE give 65534.
         */
        private fun readUShort(b: ByteArray, o: Int): Int =
            ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    }
}
