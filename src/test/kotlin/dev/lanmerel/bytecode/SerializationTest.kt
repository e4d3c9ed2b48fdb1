/*
 * Checks that the bytecode descriptor types come back unchanged from a kotlinx.serialization JSON
 * encode and decode, and that fields left out of the JSON fall back to their declared defaults.
 */
package dev.lanmerel.bytecode

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SerializationTest {

    /**
     * Both steps use the default Json instance with the reified type, and the test passes only if
     * the decoded value equals the original.
     */
    private inline fun <reified T> assertRoundTrip(value: T) =
        assertEquals(value, Json.decodeFromString<T>(Json.encodeToString(value)))

    @Test
    fun `descriptors round-trip through JSON`() {
        assertRoundTrip(KBCTypeDescriptor("User", TypeKind.DATA_CLASS, listOf("id", "name"), listOf(0, 1), 2))
        assertRoundTrip(KBCComposableDescriptor(3, "Card", listOf("title"), true, true, 4))
        assertRoundTrip(KBCViewModelDescriptor("CartVm", 1, mapOf("add" to 2), listOf("items"), 0))
        assertRoundTrip(ManifestEntry(5, "camera", required = false))
        assertRoundTrip(KBCExceptionHandler(0, 10, 12, 3))
        assertRoundTrip(KBCContinuationEntry(1, 40))
        assertRoundTrip(TypeKind.SEALED_CLASS)
    }

    @Test
    fun `omitted fields take their defaults`() {
        // Only name and kind are given, so the other three fields must come from their defaults:
        // two empty lists and -1.
        val type = Json.decodeFromString<KBCTypeDescriptor>("""{"name":"User","kind":"OBJECT"}""")
        assertEquals(emptyList<String>(), type.fieldNames)
        assertEquals(emptyList<Int>(), type.fieldTypeIndices)
        assertEquals(-1, type.superTypeIndex)
        // The missing required flag decodes as true.
        assertEquals(ManifestEntry(1, "net", true), Json.decodeFromString<ManifestEntry>("""{"id":1,"name":"net"}"""))
    }
}
