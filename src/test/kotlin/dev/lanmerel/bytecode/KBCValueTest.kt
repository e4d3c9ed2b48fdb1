/*
 * Encodes one sample of each KBCValue variant after a leading filler byte, then decodes it from
 * offset 1. The expected result is the same value and a consumed length equal to byteSize.
 * Reflection over the TAG_ constants shows that the samples' first bytes are exactly the set of
 * tags, and an unassigned tag must be refused.
 */
package dev.lanmerel.bytecode

import dev.lanmerel.bytecode.KBCValue.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KBCValueTest {

    /**
     * StringLiteral(65535) sits at the top of the unsigned 16-bit range. ClosureRef holds 255, so
     * captured registers are tested above 127.
     */
    private val samples = listOf(
        Default, Null, Bool(true), IntVal(-7), FloatVal(-0.0f), StringLiteral(65535), Dp(8f), Sp(14.5f),
        TextUnitUnspecified, DpUnspecified, ColorARGB(0xFF112233.toInt()), ColorUnspecified, FontWeightInt(700),
        FontStyleId(KBCFontStyle.ITALIC), TextAlignId(KBCTextAlign.CENTER), TextOverflowId(KBCTextOverflow.ELLIPSIS),
        TextDecorationId(KBCTextDecoration.UNDERLINE), TextStyleTokenId(KBCTextStyleToken.BODY_MEDIUM),
        FontFamilyTokenId(KBCFontFamilyToken.SERIF), VisualTransformationId(KBCVisualTransformation.PASSWORD),
        VerticalArrangementId(KBCVerticalArrangement.CENTER), HorizontalArrangementId(KBCHorizontalArrangement.END),
        ArrangementSpacedBy(4f, KBCSpacedByAlignment.NONE), HorizontalAlignmentId(KBCHorizontalAlignment.END),
        VerticalAlignmentId(KBCVerticalAlignment.CENTER_VERTICALLY), ContentScaleId(KBCContentScale.FIT),
        ContentAlignmentId(KBCContentAlignment.TOP_CENTER), KeyboardTypeId(KBCKeyboardType.NUMBER),
        ImeActionId(KBCImeAction.DONE), CapitalizationId(2), Register(200), ListRegister(3), ModifierRef(4),
        FunctionRef(300), NoCallback, ClosureRef(6, intArrayOf(1, 255)),
    )

    @Test
    fun `every variant encodes to byteSize bytes and decodes back equal`() {
        // Collects the value of every static field whose name begins with TAG_.
        val tags = KBCValue::class.java.declaredFields.filter { it.name.startsWith("TAG_") }.map { it.getByte(null) }
        for (value in samples) {
            // The filler byte means decode must start at offset 1 rather than at the start of the
            // array.
            val buffer = KBCCodeBuffer().writeByte(0x7F)
            value.encode(buffer)
            val bytes = buffer.toByteArray()
            assertEquals(value.byteSize() + 1, bytes.size, value.toString())
            // decode returns the value together with the number of bytes it read, which must equal
            // byteSize.
            assertEquals(value to value.byteSize(), KBCValue.decode(bytes, 1))
        }
        // Each encoding begins with its tag, so this set equality shows the samples use every tag
        // and no unassigned one.
        assertEquals(tags.toSet(), samples.map { KBCCodeBuffer().also(it::encode).toByteArray()[0] }.toSet())
    }

    @Test
    fun `an unassigned tag is refused`() {
        // 0x1D is not one of the tags, so decode throws before it reads the byte that follows.
        assertThrows<IllegalArgumentException> { KBCValue.decode(byteArrayOf(0x1D, 0), 0) }
    }
}
