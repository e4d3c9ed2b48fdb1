package dev.lanmerel.bytecode

/**
 * A compiled bundle of Lanmerel bytecode.
 *
 * Contains all functions, composables, ViewModels, and the combined capability manifest.
 */
data class LanmerelBundle(
    val id: String,                              // e.g. "checkout_flow"
    val version: Int,
    val minRuntimeVersion: Int,                  // minimum lanmerel runtime required
    val stringPool: List<String>,
    /** Type descriptors of this bundle. */
    val typePool: List<KBCTypeDescriptor>,
    val capabilityManifest: CapabilityManifest,
    /** All functions in this bundle. */
    val functions: List<KBCFunction>,
    val composables: List<KBCComposableDescriptor>,
    val viewModels: List<KBCViewModelDescriptor>,
    /** Entry point function indices: "Checkout" -> funcIdx, "Cart" -> funcIdx */
    val entryPoints: Map<String, Int>,
    val signature: ByteArray,                    // signature of the bundle
    /** Adapter manifest entries. */
    val adapterManifest: List<ManifestEntry> = emptyList(),
    /** Constructor manifest entries. */
    val constructorManifest: List<ManifestEntry> = emptyList(),
    /** Flat table of all modifier byte sequences. */
    val modifierTable: List<ByteArray> = emptyList(),
    /** Minimum host app version required to render this bundle. 0 = no requirement. */
    val minAppVersion: Int = 0
) {
    /**
     * Overridden because the generated data-class equals would compare signature and each
     * modifierTable entry by ByteArray reference. Here both are compared by content, so two
     * bundles with equal bytes in separate arrays are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanmerelBundle) return false
        return id == other.id && version == other.version && minRuntimeVersion == other.minRuntimeVersion &&
            stringPool == other.stringPool && typePool == other.typePool &&
            capabilityManifest == other.capabilityManifest &&
            functions == other.functions && composables == other.composables &&
            viewModels == other.viewModels && entryPoints == other.entryPoints &&
            signature.contentEquals(other.signature) &&
            adapterManifest == other.adapterManifest &&
            constructorManifest == other.constructorManifest &&
            modifierTableContentEquals(other.modifierTable) &&
            minAppVersion == other.minAppVersion
    }

    /**
     * Must agree with equals: array fields use content hashes, so bundles that are equal by
     * content always get the same hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + version
        result = 31 * result + minRuntimeVersion
        result = 31 * result + stringPool.hashCode()
        result = 31 * result + typePool.hashCode()
        result = 31 * result + capabilityManifest.hashCode()
        result = 31 * result + functions.hashCode()
        result = 31 * result + composables.hashCode()
        result = 31 * result + viewModels.hashCode()
        result = 31 * result + entryPoints.hashCode()
        result = 31 * result + signature.contentHashCode()
        result = 31 * result + adapterManifest.hashCode()
        result = 31 * result + constructorManifest.hashCode()
        // Entry hashes are summed, so order is ignored: tables [a, b] and [b, a] hash alike even
        // though equals treats them as different. That only adds collisions and never splits equal
        // bundles.
        result = 31 * result + modifierTable.fold(0) { acc, b -> acc + b.contentHashCode() }
        result = 31 * result + minAppVersion
        return result
    }

    /** Returns a short summary of this bundle. */
    override fun toString(): String =
        "LanmerelBundle(id='$id', version=$version, functions=${functions.size}, composables=${composables.size}, " +
        "viewModels=${viewModels.size}, entryPoints=${entryPoints.keys}, adapters=${adapterManifest.size}, " +
        "constructors=${constructorManifest.size}, modifiers=${modifierTable.size}, minAppVersion=$minAppVersion)"

    /** Compares modifierTable ByteArray entries by content rather than reference. */
    private fun modifierTableContentEquals(other: List<ByteArray>): Boolean {
        // Checking size first keeps the indexed loop below from reading past the end of other.
        if (modifierTable.size != other.size) return false
        for (i in modifierTable.indices) {
            if (!modifierTable[i].contentEquals(other[i])) return false
        }
        return true
    }
}
