/*
 * Tests string interning: indices are given in first-seen order, a repeat gets its existing index,
 * and a pool full at MAX_POOL_SIZE still resolves strings it holds.
 */
package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StringPoolTest {

    @Test
    fun `interns each string once and gives it back`() {
        val pool = StringPool()
        assertEquals(0, pool.intern("a"))
        assertEquals(1, pool.intern("b"))
        assertEquals(0, pool.intern("a"))
        assertEquals("b", pool.get(1))
        assertEquals(listOf("a", "b"), pool.toList())
        assertEquals(2, pool.size)
    }

    @Test
    fun `fromList keeps the later index of a duplicate`() {
        // Here "x" sits at 0 and at 2, and the later entry wins, giving 2.
        assertEquals(2, StringPool.fromList(listOf("x", "y", "x")).intern("x"))
    }

    @Test
    fun `a full pool refuses a new string but resolves an interned one`() {
        val pool = StringPool()
        repeat(StringPool.MAX_POOL_SIZE) { pool.intern("s$it") }
        assertThrows<IllegalStateException> { pool.intern("new") }
        // The strings s0 onward took indices in order, so s7 is at 7 and needs no new slot.
        assertEquals(7, pool.intern("s7"))
        assertEquals(StringPool.MAX_POOL_SIZE, pool.size)
    }
}
