package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Debug metadata for a KBC function.
 */
@Serializable
data class KBCComposableDescriptor(
    val functionIndex: Int,
    val name: String,
    val parameterNames: List<String> = emptyList(),
    val hasDefaults: Boolean = false,
    val isNativeCapability: Boolean = false,
    val capabilityId: Short = -1
)
