/*
 * Tests that parameters fill the lowest registers and that plain and named allocations share one
 * counter after them.
 */
package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RegisterAllocatorTest {

    @Test
    fun `parameters take the first registers and names follow`() {
        val registers = RegisterAllocator(parameterCount = 2)
        // The parameters hold 0 and 1, so the first free register is 2.
        assertEquals(2, registers.alloc())
        val count = registers.allocNamed("count")
        assertEquals(RegisterAlias(3), count)
        assertEquals(count, registers.named("count"))
        assertEquals(mapOf("count" to count), registers.namedRegisters())
        // Two parameters plus two allocations give 4.
        assertEquals(4, registers.totalRegisters)
    }

    @Test
    fun `a duplicate name uses no register and an unknown name throws`() {
        val registers = RegisterAllocator(parameterCount = 0)
        registers.allocNamed("x")
        assertThrows<IllegalArgumentException> { registers.allocNamed("x") }
        // The refused duplicate took no register, so x holds 0 and this allocation gets 1.
        assertEquals(1, registers.alloc())
        assertThrows<NoSuchElementException> { registers.named("y") }
    }
}
