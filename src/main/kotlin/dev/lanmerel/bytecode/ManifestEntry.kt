package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Manifest entry with an id, a name and a required flag.
 */
@Serializable
data class ManifestEntry(
    val id: Short,
    val name: String,
    val required: Boolean = true
)
