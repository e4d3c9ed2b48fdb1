package dev.lanmerel.bytecode

/**
 * The combined capability manifest of a bundle.
 */
data class CapabilityManifest(val entries: List<ManifestEntry> = emptyList())
