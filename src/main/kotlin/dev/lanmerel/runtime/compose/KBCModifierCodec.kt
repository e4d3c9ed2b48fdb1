/*
 * Converts a KBCModifierDescriptor's list of modifier ops to a compact big-endian byte form and
 * back. encode writes an op count and then each op through writeOp, and decode reads the count and
 * calls readOp that many times. Both paths share the tag constants, and both use the same helpers
 * for shapes and length-prefixed strings. For each op, the order of payload fields in writeOp must
 * match the order readOp reads them, because nothing in the stream marks field boundaries. Any
 * read failure surfaces as LanmerelBundleMalformedException.
 */
package dev.lanmerel.runtime.compose

import dev.lanmerel.bundle.LanmerelBundleMalformedException

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object KBCModifierCodec {

    /**
     * Op tags are the first byte of every encoded op, and readOp selects the payload layout from
     * it. Changing a value makes previously encoded bytes decode as a different op or fail.
     */
    private const val TAG_PADDING: Byte = 0x01
    private const val TAG_PADDING_ALL: Byte = 0x02
    private const val TAG_PADDING_HORIZONTAL: Byte = 0x03
    private const val TAG_PADDING_VERTICAL: Byte = 0x04
    private const val TAG_FILL_MAX_WIDTH: Byte = 0x05
    private const val TAG_FILL_MAX_HEIGHT: Byte = 0x06
    private const val TAG_FILL_MAX_SIZE: Byte = 0x07
    private const val TAG_SIZE: Byte = 0x08
    private const val TAG_WIDTH_IN: Byte = 0x09
    private const val TAG_HEIGHT_IN: Byte = 0x0A
    private const val TAG_BACKGROUND: Byte = 0x0B
    private const val TAG_CLIP: Byte = 0x0C
    private const val TAG_CLICKABLE: Byte = 0x0D
    private const val TAG_ALPHA: Byte = 0x0E
    private const val TAG_BORDER: Byte = 0x0F
    private const val TAG_OFFSET: Byte = 0x10
    private const val TAG_WEIGHT: Byte = 0x11
    private const val TAG_Z_INDEX: Byte = 0x12
    private const val TAG_TEST_TAG: Byte = 0x13
    private const val TAG_WRAP_CONTENT_WIDTH: Byte = 0x14
    private const val TAG_WRAP_CONTENT_HEIGHT: Byte = 0x15
    private const val TAG_WRAP_CONTENT_SIZE: Byte = 0x16
    private const val TAG_SHADOW: Byte = 0x17
    private const val TAG_CLIP_TO_BOUNDS: Byte = 0x18
    private const val TAG_BLUR: Byte = 0x19
    private const val TAG_PADDING_VALUES_REF: Byte = 0x1A
    private const val TAG_VERTICAL_SCROLL: Byte = 0x1B
    private const val TAG_HORIZONTAL_SCROLL: Byte = 0x1C

    /**
     * Shape tags form a separate namespace from op tags. Byte 0x01 means Padding where an op
     * starts and Circle where a shape is expected; position in the stream decides which.
     */
    private const val SHAPE_NONE: Byte = 0x00
    private const val SHAPE_CIRCLE: Byte = 0x01
    private const val SHAPE_ROUNDED_CORNER: Byte = 0x02
    private const val SHAPE_ROUNDED_CORNER_PERCENT: Byte = 0x03
    private const val SHAPE_CUT: Byte = 0x04
    private const val SHAPE_ROUNDED_CORNER_EACH: Byte = 0x05

    /**
     * Bit flags combined in one byte. Width only gives 0x01, height only gives 0x02, and both give
     * 0x03.
     */
    private const val SIZE_FLAG_HAS_WIDTH = 0x01
    private const val SIZE_FLAG_HAS_HEIGHT = 0x02

    // Layout: unsigned short op count, then each op as a tag byte followed by its payload.
    fun encode(descriptor: KBCModifierDescriptor): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the DataOutputStream, which flushes any buffered bytes into bos before
        // toByteArray runs below.
        DataOutputStream(bos).use { out ->
            out.writeShort(descriptor.ops.size)
            for (op in descriptor.ops) {
                writeOp(out, op)
            }
        }
        return bos.toByteArray()
    }

    /**
     * Reads exactly the stored number of ops; bytes after the last op are not read. Empty or
     * truncated input raises EOFException, which is rethrown as LanmerelBundleMalformedException,
     * while unknown tags throw that exception directly.
     */
    fun decode(bytes: ByteArray): KBCModifierDescriptor {
        try {
            val input = DataInputStream(ByteArrayInputStream(bytes))
            return input.use { s ->
                val count = s.readUnsignedShort()
                // Capacity comes from the stored count, so the list is sized once up front. At
                // most 65535 slots are reserved.
                val ops = ArrayList<KBCModifierOp>(count)
                repeat(count) {
                    ops.add(readOp(s))
                }
                KBCModifierDescriptor(ops)
            }
        } catch (e: IOException) {
            throw LanmerelBundleMalformedException("Malformed modifier descriptor: ${e.message}", e)
        }
    }

    /**
     * Decoding stops at the first malformed entry and throws, so no partial list is returned.
     */
    fun decodeAll(bytesList: List<ByteArray>): List<KBCModifierDescriptor> =
        bytesList.map { decode(it) }

    private fun writeOp(out: DataOutputStream, op: KBCModifierOp) {
        // Every branch writes the tag byte first, then its fixed payload. For example,
        // PaddingAll(8) becomes 02 00 00 00 08, which is five bytes.
        when (op) {
            is KBCModifierOp.Padding -> writePadding(out, op)
            is KBCModifierOp.PaddingAll -> {
                out.writeByte(TAG_PADDING_ALL.toInt())
                out.writeInt(op.all)
            }
            is KBCModifierOp.PaddingHorizontal -> {
                out.writeByte(TAG_PADDING_HORIZONTAL.toInt())
                out.writeInt(op.horizontal)
            }
            is KBCModifierOp.PaddingVertical -> {
                out.writeByte(TAG_PADDING_VERTICAL.toInt())
                out.writeInt(op.vertical)
            }
            is KBCModifierOp.FillMaxWidth -> writeFloatOp(out, TAG_FILL_MAX_WIDTH, op.fraction)
            is KBCModifierOp.FillMaxHeight -> writeFloatOp(out, TAG_FILL_MAX_HEIGHT, op.fraction)
            is KBCModifierOp.FillMaxSize -> writeFloatOp(out, TAG_FILL_MAX_SIZE, op.fraction)
            is KBCModifierOp.Size -> writeSize(out, op)
            is KBCModifierOp.WidthIn -> writeIntPair(out, TAG_WIDTH_IN, op.min, op.max)
            is KBCModifierOp.HeightIn -> writeIntPair(out, TAG_HEIGHT_IN, op.min, op.max)
            is KBCModifierOp.Background -> {
                out.writeByte(TAG_BACKGROUND.toInt())
                writeString(out, op.colorHex)
                writeShape(out, op.shape)
            }
            is KBCModifierOp.Clip -> {
                out.writeByte(TAG_CLIP.toInt())
                writeShape(out, op.shape)
            }
            is KBCModifierOp.Clickable -> {
                out.writeByte(TAG_CLICKABLE.toInt())
                out.writeInt(op.onClickFnIdx)
            }
            is KBCModifierOp.Alpha -> writeFloatOp(out, TAG_ALPHA, op.alpha)
            is KBCModifierOp.Border -> {
                out.writeByte(TAG_BORDER.toInt())
                out.writeInt(op.widthDp)
                writeString(out, op.colorHex)
                writeShape(out, op.shape)
            }
            is KBCModifierOp.Offset -> writeIntPair(out, TAG_OFFSET, op.xDp, op.yDp)
            is KBCModifierOp.Weight -> writeFloatOp(out, TAG_WEIGHT, op.weight)
            is KBCModifierOp.ZIndex -> writeFloatOp(out, TAG_Z_INDEX, op.zIndex)
            is KBCModifierOp.TestTag -> {
                out.writeByte(TAG_TEST_TAG.toInt())
                writeString(out, op.tag)
            }
            // Singleton ops carry no payload, so the tag byte alone identifies them.
            KBCModifierOp.WrapContentWidth -> out.writeByte(TAG_WRAP_CONTENT_WIDTH.toInt())
            KBCModifierOp.WrapContentHeight -> out.writeByte(TAG_WRAP_CONTENT_HEIGHT.toInt())
            KBCModifierOp.WrapContentSize -> out.writeByte(TAG_WRAP_CONTENT_SIZE.toInt())
            is KBCModifierOp.Shadow -> {
                out.writeByte(TAG_SHADOW.toInt())
                out.writeInt(op.elevationDp)
                writeShape(out, op.shape)
            }
            KBCModifierOp.ClipToBounds -> out.writeByte(TAG_CLIP_TO_BOUNDS.toInt())
            is KBCModifierOp.Blur -> writeIntPair(out, TAG_BLUR, op.radiusXDp, op.radiusYDp)
            is KBCModifierOp.PaddingValuesRef -> {
                out.writeByte(TAG_PADDING_VALUES_REF.toInt())
                out.writeInt(op.register)
            }
            KBCModifierOp.VerticalScroll -> out.writeByte(TAG_VERTICAL_SCROLL.toInt())
            KBCModifierOp.HorizontalScroll -> out.writeByte(TAG_HORIZONTAL_SCROLL.toInt())
        }
    }

    /**
     * Fields are written as start, top, end, bottom. The TAG_PADDING branch of readOp passes four
     * readInt calls positionally, so this order must match Padding's constructor order. The
     * encoded op is 17 bytes.
     */
    private fun writePadding(out: DataOutputStream, op: KBCModifierOp.Padding) {
        out.writeByte(TAG_PADDING.toInt())
        out.writeInt(op.start)
        out.writeInt(op.top)
        out.writeInt(op.end)
        out.writeInt(op.bottom)
    }

    // A flag byte records which of the optional dimensions follow.
    private fun writeSize(out: DataOutputStream, op: KBCModifierOp.Size) {
        out.writeByte(TAG_SIZE.toInt())
        // For example, width=100 and height=null produce the bytes 08 01 00 00 00 64: the tag,
        // flags 0x01, then only the width.
        var flags = 0
        if (op.width != null) flags = flags or SIZE_FLAG_HAS_WIDTH
        if (op.height != null) flags = flags or SIZE_FLAG_HAS_HEIGHT
        out.writeByte(flags)
        if (op.width != null) out.writeInt(op.width)
        if (op.height != null) out.writeInt(op.height)
    }

    private fun writeFloatOp(out: DataOutputStream, tag: Byte, value: Float) {
        out.writeByte(tag.toInt())
        out.writeFloat(value)
    }

    private fun writeIntPair(out: DataOutputStream, tag: Byte, a: Int, b: Int) {
        out.writeByte(tag.toInt())
        out.writeInt(a)
        out.writeInt(b)
    }

    private fun readOp(input: DataInputStream): KBCModifierOp {
        val tag = input.readByte()
        return when (tag) {
            // Kotlin evaluates arguments left to right, so the four reads fill the constructor
            // parameters in stream order.
            TAG_PADDING -> KBCModifierOp.Padding(input.readInt(), input.readInt(), input.readInt(), input.readInt())
            TAG_PADDING_ALL -> KBCModifierOp.PaddingAll(input.readInt())
            TAG_PADDING_HORIZONTAL -> KBCModifierOp.PaddingHorizontal(input.readInt())
            TAG_PADDING_VERTICAL -> KBCModifierOp.PaddingVertical(input.readInt())
            TAG_FILL_MAX_WIDTH -> KBCModifierOp.FillMaxWidth(input.readFloat())
            TAG_FILL_MAX_HEIGHT -> KBCModifierOp.FillMaxHeight(input.readFloat())
            TAG_FILL_MAX_SIZE -> KBCModifierOp.FillMaxSize(input.readFloat())
            TAG_SIZE -> readSize(input)
            TAG_WIDTH_IN -> KBCModifierOp.WidthIn(input.readInt(), input.readInt())
            TAG_HEIGHT_IN -> KBCModifierOp.HeightIn(input.readInt(), input.readInt())
            // Named arguments are still evaluated in the order written, so the color string is
            // read before the shape, as the writer emitted them.
            TAG_BACKGROUND -> KBCModifierOp.Background(colorHex = readString(input), shape = readShape(input))
            TAG_CLIP -> KBCModifierOp.Clip(readShape(input))
            TAG_CLICKABLE -> KBCModifierOp.Clickable(input.readInt())
            TAG_ALPHA -> KBCModifierOp.Alpha(input.readFloat())
            // The width is read first, then the color, then the shape, matching the Border branch
            // of writeOp.
            TAG_BORDER -> KBCModifierOp.Border(
                widthDp = input.readInt(),
                colorHex = readString(input),
                shape = readShape(input),
            )
            TAG_OFFSET -> KBCModifierOp.Offset(input.readInt(), input.readInt())
            TAG_WEIGHT -> KBCModifierOp.Weight(input.readFloat())
            TAG_Z_INDEX -> KBCModifierOp.ZIndex(input.readFloat())
            TAG_TEST_TAG -> KBCModifierOp.TestTag(readString(input))
            TAG_WRAP_CONTENT_WIDTH -> KBCModifierOp.WrapContentWidth
            TAG_WRAP_CONTENT_HEIGHT -> KBCModifierOp.WrapContentHeight
            TAG_WRAP_CONTENT_SIZE -> KBCModifierOp.WrapContentSize
            TAG_SHADOW -> KBCModifierOp.Shadow(input.readInt(), readShape(input))
            TAG_CLIP_TO_BOUNDS -> KBCModifierOp.ClipToBounds
            TAG_BLUR -> KBCModifierOp.Blur(input.readInt(), input.readInt())
            TAG_PADDING_VALUES_REF -> KBCModifierOp.PaddingValuesRef(input.readInt())
            TAG_VERTICAL_SCROLL -> KBCModifierOp.VerticalScroll
            TAG_HORIZONTAL_SCROLL -> KBCModifierOp.HorizontalScroll
            else -> throw LanmerelBundleMalformedException("Unknown modifier op tag: 0x${tag.toUByte().toString(16)}")
        }
    }

    private fun readSize(input: DataInputStream): KBCModifierOp.Size {
        val flags = input.readUnsignedByte()
        // Each dimension is read only if its bit is set, and width comes before height. Bits other
        // than the two flags are ignored.
        val width = if (flags and SIZE_FLAG_HAS_WIDTH != 0) input.readInt() else null
        val height = if (flags and SIZE_FLAG_HAS_HEIGHT != 0) input.readInt() else null
        return KBCModifierOp.Size(width, height)
    }

    private fun writeShape(out: DataOutputStream, shape: KBCShape) {
        when (shape) {
            KBCShape.None -> out.writeByte(SHAPE_NONE.toInt())
            KBCShape.Circle -> out.writeByte(SHAPE_CIRCLE.toInt())
            // Cut, like None and Circle, is a single byte. Only the rounded variants carry
            // dimensions.
            KBCShape.Cut -> out.writeByte(SHAPE_CUT.toInt())
            is KBCShape.RoundedCorner -> {
                out.writeByte(SHAPE_ROUNDED_CORNER.toInt())
                out.writeInt(shape.radiusDp)
            }
            is KBCShape.RoundedCornerPercent -> {
                out.writeByte(SHAPE_ROUNDED_CORNER_PERCENT.toInt())
                out.writeInt(shape.percent)
            }
            is KBCShape.RoundedCornerEach -> {
                out.writeByte(SHAPE_ROUNDED_CORNER_EACH.toInt())
                // Corners are written as topStart, topEnd, bottomEnd, bottomStart. readShape
                // assigns them by name in this same sequence, so both sides must keep this order.
                out.writeInt(shape.topStartDp)
                out.writeInt(shape.topEndDp)
                out.writeInt(shape.bottomEndDp)
                out.writeInt(shape.bottomStartDp)
            }
        }
    }

    /**
     * Unknown shape tags throw directly, like unknown op tags, rather than going through the
     * IOException wrapping.
     */
    private fun readShape(input: DataInputStream): KBCShape {
        val tag = input.readByte()
        return when (tag) {
            SHAPE_NONE -> KBCShape.None
            SHAPE_CIRCLE -> KBCShape.Circle
            SHAPE_ROUNDED_CORNER -> KBCShape.RoundedCorner(input.readInt())
            SHAPE_ROUNDED_CORNER_PERCENT -> KBCShape.RoundedCornerPercent(input.readInt())
            SHAPE_CUT -> KBCShape.Cut
            SHAPE_ROUNDED_CORNER_EACH -> KBCShape.RoundedCornerEach(
                topStartDp = input.readInt(),
                topEndDp = input.readInt(),
                bottomEndDp = input.readInt(),
                bottomStartDp = input.readInt(),
            )
            else -> throw LanmerelBundleMalformedException("Unknown shape tag: 0x${tag.toUByte().toString(16)}")
        }
    }

    // Strings are UTF-8 bytes prefixed by an unsigned short length.
    private fun writeString(out: DataOutputStream, value: String) {
        // The length counts UTF-8 bytes, not characters. For example, "é" has one character but a
        // prefix of 2.
        val bytes = value.encodeToByteArray()
        out.writeShort(bytes.size)
        out.write(bytes)
    }

    private fun readString(input: DataInputStream): String {
        val length = input.readUnsignedShort()
        val bytes = ByteArray(length)
        // readFully throws EOFException if fewer than length bytes remain. decode turns that into
        // LanmerelBundleMalformedException.
        input.readFully(bytes)
        // decodeToString does not throw on invalid UTF-8 by default; it replaces bad sequences
        // with the replacement character.
        return bytes.decodeToString()
    }
}
