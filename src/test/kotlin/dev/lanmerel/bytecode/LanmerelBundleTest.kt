/*
 * Checks that KBCFunction and LanmerelBundle compare and hash by the contents of their arrays, not
 * by array identity. It also checks that their toString gives counts and sizes instead of array
 * contents. Each call to the builders makes new arrays, so equal results can only come from
 * content comparison. The defaults can be overridden one at a time to show that each array takes
 * part in equality.
 */
package dev.lanmerel.bytecode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class LanmerelBundleTest {

    /**
     * Builds a function whose code and line table arrays are new on every call. Either can be
     * replaced to test its effect on equality.
     */
    private fun function(code: ByteArray = byteArrayOf(1, 2), lines: IntArray? = intArrayOf(10, 11)) = KBCFunction(
        index = 0, name = "main", localCount = 2, parameterCount = 1, isSuspendable = false, isComposable = true,
        code = code, exceptionHandlers = listOf(KBCExceptionHandler(0, 2, 4, 1)),
        continuationTable = listOf(KBCContinuationEntry(1, 3)), debugLineNumbers = lines,
    )

    /**
     * Builds a bundle around function(code), so the code bytes affect bundle equality through the
     * nested function.
     */
    private fun bundle(
        signature: ByteArray = byteArrayOf(9, 8),
        modifiers: List<ByteArray> = listOf(byteArrayOf(1), byteArrayOf(2)),
        code: ByteArray = byteArrayOf(1, 2),
    ) = LanmerelBundle(
        id = "demo", version = 1, minRuntimeVersion = LanmerelVersion.CURRENT_RUNTIME_VERSION,
        stringPool = listOf("a"), typePool = listOf(KBCTypeDescriptor("T", TypeKind.CLASS)),
        capabilityManifest = CapabilityManifest(listOf(ManifestEntry(1, "net"))),
        functions = listOf(function(code)), composables = emptyList(), viewModels = emptyList(),
        entryPoints = mapOf("Main" to 0), signature = signature, modifierTable = modifiers,
    )

    @Test
    fun `functions and bundles are equal and hashed by content`() {
        assertEquals(function(), function())
        assertEquals(function().hashCode(), function().hashCode())
        assertNotEquals(function(), function(code = byteArrayOf(1, 3)))
        // An absent line table and an empty one are not equal, so null and IntArray(0) stay
        // distinct.
        assertNotEquals(function(lines = null), function(lines = IntArray(0)))
        // Two absent line tables compare equal.
        assertEquals(function(lines = null), function(lines = null))
        assertEquals(bundle(), bundle())
        assertEquals(bundle().hashCode(), bundle().hashCode())
        assertNotEquals(bundle(), bundle(signature = byteArrayOf(9)))
        // The same modifier arrays in a different order make the bundles unequal, so the modifier
        // table is compared in order.
        assertNotEquals(bundle(), bundle(modifiers = listOf(byteArrayOf(2), byteArrayOf(1))))
        assertNotEquals(bundle(), bundle(code = byteArrayOf(0)))
    }

    @Test
    fun `toString gives the summary, not the arrays`() {
        // The code array appears only as codeSize. Handlers and continuations appear as their
        // counts.
        assertEquals(
            "KBCFunction(index=0, name='main', localCount=2, parameterCount=1, isSuspendable=false, " +
                "isComposable=true, codeSize=2, handlers=1, continuations=1)",
            function().toString(),
        )
        // Entry points appear only by their keys. Adapters, constructors and minAppVersion show 0
        // here because the bundle builder never sets them.
        assertEquals(
            "LanmerelBundle(id='demo', version=1, functions=1, composables=0, viewModels=0, entryPoints=[Main], " +
                "adapters=0, constructors=0, modifiers=2, minAppVersion=0)",
            bundle().toString(),
        )
    }
}
