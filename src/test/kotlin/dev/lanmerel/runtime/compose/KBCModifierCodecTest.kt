/*
 * Tests the binary codec for modifier descriptors. A descriptor that chains the listed ops and
 * shape variants is encoded, decoded and compared with the original. Several encodings decoded
 * together must come back in order. Malformed input must be refused with
 * LanmerelBundleMalformedException.
 */
package dev.lanmerel.runtime.compose

import dev.lanmerel.bundle.LanmerelBundleMalformedException
import dev.lanmerel.runtime.compose.KBCModifierOp.*
import java.io.EOFException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KBCModifierCodecTest {

    /**
     * Lists ops with nullable or defaulted arguments both set and left out, five shape variants,
     * and a non-ASCII tag to exercise text encoding.
     */
    private val everyOp = listOf(
        Padding(1, 2, 3, 4), PaddingAll(8), PaddingHorizontal(5), PaddingVertical(6), FillMaxWidth(0.5f),
        FillMaxHeight(), FillMaxSize(0.25f), Size(10, null), Size(null, 20), Size(10, 20), WidthIn(1, 2), HeightIn(),
        Background("#FF0000", KBCShape.RoundedCorner(12)), Clip(KBCShape.Circle), Clip(KBCShape.Cut), Clickable(3),
        Alpha(0.5f), Border(2, "#00FF00", KBCShape.RoundedCornerPercent(50)), Offset(-1, 2), Weight(1f), ZIndex(2f),
        TestTag("héllo"), WrapContentWidth, WrapContentHeight, WrapContentSize,
        Shadow(4, KBCShape.RoundedCornerEach(1, 2, 3, 4)), Shadow(1), ClipToBounds, Blur(1, 2), PaddingValuesRef(7),
        VerticalScroll, HorizontalScroll,
    )

    /**
     * Chains the ops onto an empty descriptor in list order, so the round trip also checks their
     * order.
     */
    private val everything = everyOp.fold(KBCModifierDescriptor()) { d, op -> d.then(op) }

    @Test
    fun `every op and shape round-trips and decodeAll keeps order`() {
        assertEquals(everything, KBCModifierCodec.decode(KBCModifierCodec.encode(everything)))
        val small = KBCModifierDescriptor().then(PaddingAll(8))
        assertEquals(
            listOf(small, everything),
            KBCModifierCodec.decodeAll(listOf(KBCModifierCodec.encode(small), KBCModifierCodec.encode(everything))),
        )
    }

    @Test
    fun `malformed bytes are refused`() {
        val full = KBCModifierCodec.encode(everything)
        val truncated = assertThrows<LanmerelBundleMalformedException> {
            // Dropping the last byte makes the reader run out of input, which shows up as an
            // EOFException cause.
            KBCModifierCodec.decode(full.copyOf(full.size - 1))
        }
        assertTrue(truncated.cause is EOFException)
        val unknownOp = assertThrows<LanmerelBundleMalformedException> {
            KBCModifierCodec.decode(byteArrayOf(0, 1, 0x7F))
        }
        // Refusals of an unknown op or shape code carry no cause, unlike the truncation case.
        assertNull(unknownOp.cause)
        val unknownShape = assertThrows<LanmerelBundleMalformedException> {
            KBCModifierCodec.decode(byteArrayOf(0, 1, 0x0C, 0x09))
        }
        assertNull(unknownShape.cause)
    }
}
