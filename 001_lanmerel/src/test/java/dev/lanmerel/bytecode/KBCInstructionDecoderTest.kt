package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KBCInstructionDecoderTest {

    @Test
    fun `every instruction round-trips through encode and decode`() {
        val samples = KBCInstructionSamples.all
        assertEquals(119, samples.map { it.opcode }.toSet().size)
        for (instruction in samples) {
            val bytes = instruction.encode()
            val (decoded, next) = KBCInstructionDecoder.decode(bytes, 0)
            assertEquals(instruction, decoded, "opcode ${KBCOpcodeInfo.nameOf(instruction.opcode)}")
            assertEquals(bytes.size, next, "end offset of $instruction")
        }
    }
}
