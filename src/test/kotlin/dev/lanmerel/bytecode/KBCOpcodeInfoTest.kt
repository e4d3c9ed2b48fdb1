/*
 * Uses reflection on KBCOpcode to check that every opcode constant has a KBCOpcodeInfo descriptor
 * under the same name. It also checks that each fixed operand width matches the real encoded size
 * of the sample instruction. nameOf must give known names and mark unassigned bytes.
 */
package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KBCOpcodeInfoTest {

    /**
     * getByte(null) reads the fields without an instance, so this collects every static byte field
     * of KBCOpcode under its field name.
     */
    private val opcodeConstants: Map<String, Byte> = KBCOpcode::class.java.declaredFields
        .filter { it.type == Byte::class.javaPrimitiveType }
        .associate { it.name to it.getByte(null) }

    @Test
    fun `every opcode constant has a descriptor and widths match the encodings`() {
        assertEquals(119, opcodeConstants.size)
        for ((name, op) in opcodeConstants) {
            // A missing descriptor gives null here, which fails the comparison just as a wrong
            // name does.
            assertEquals(name, KBCOpcodeInfo.descriptors[op]?.name)
        }
        for (instruction in KBCInstructionSamples.all) {
            val descriptor = KBCOpcodeInfo.descriptors.getValue(instruction.opcode)
            val width = descriptor.operandByteCount
            // Only a layout with a counted list ([...]) has a variable width.
            assertEquals('[' in descriptor.operandLayout, width < 0, descriptor.name)
            // A fixed width counts only the operands, so the encoding adds one byte for the
            // opcode.
            if (width >= 0) assertEquals(width + 1, instruction.encode().size, instruction.toString())
        }
    }

    @Test
    fun `nameOf names known opcodes and marks unassigned bytes`() {
        assertEquals("LOAD_INT", KBCOpcodeInfo.nameOf(KBCOpcode.LOAD_INT))
        // nameOf works from the byte value, so the raw byte 0x80 gets the same name as the
        // constant.
        assertEquals("COMPOSE_CALL", KBCOpcodeInfo.nameOf(0x80.toByte()))
        // Bytes with no descriptor get UNKNOWN followed by their two-digit hex value.
        assertEquals("UNKNOWN(0xC0)", KBCOpcodeInfo.nameOf(0xC0.toByte()))
        assertEquals("UNKNOWN(0x0F)", KBCOpcodeInfo.nameOf(0x0F))
    }
}
