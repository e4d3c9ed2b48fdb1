/*
 * Runs every sample instruction through encode and KBCInstructionDecoder and expects the same
 * instruction back, with the end offset equal to the encoded length. Also checks that decodeAll
 * pairs each instruction with its start offset, and checks the error text for an unassigned
 * opcode.
 */
package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KBCInstructionDecoderTest {

    @Test
    fun `every instruction round-trips through encode and decode`() {
        val samples = KBCInstructionSamples.all
        // There are 119 distinct opcodes, the same count that KBCOpcodeInfoTest finds among the
        // opcode constants, so the samples cover every opcode.
        assertEquals(119, samples.map { it.opcode }.toSet().size)
        for (instruction in samples) {
            val bytes = instruction.encode()
            val (decoded, next) = KBCInstructionDecoder.decode(bytes, 0)
            assertEquals(instruction, decoded, "opcode ${KBCOpcodeInfo.nameOf(instruction.opcode)}")
            // The offset that decode returns is where the next instruction would start, so for a
            // lone instruction it must equal the encoded length.
            assertEquals(bytes.size, next, "end offset of $instruction")
        }
    }

    @Test
    fun `decodeAll gives each instruction with its start offset`() {
        val load = KBCInstruction.LoadInt(1, 5)
        val call = KBCInstruction.CallFunction(2, 3, listOf(1, 4))
        val ret = KBCInstruction.Return(2)
        val code = KBCCodeBuffer().write(load).write(call).write(ret).toByteArray()
        // LoadInt takes 6 bytes, so the call starts at 6. The call takes 7 bytes, including its
        // two-register list, so Return starts at 13.
        assertEquals(listOf(load to 0, call to 6, ret to 13), KBCInstructionDecoder.decodeAll(code))
    }

    @Test
    fun `an unknown opcode names the byte and its offset`() {
        // Decoding starts at offset 1, so both the byte 0x0F and that offset appear in the
        // message, with the byte as two-digit uppercase hex.
        val e = assertThrows<IllegalArgumentException> { KBCInstructionDecoder.decode(byteArrayOf(0, 0x0F), 1) }
        assertEquals("Unknown KBC opcode: 0x0F at offset 1", e.message)
    }
}
