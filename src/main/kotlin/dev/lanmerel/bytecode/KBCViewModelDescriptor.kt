package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Descriptor for a @LanmerelViewModel compiled down to bytecode.
 */
@Serializable
data class KBCViewModelDescriptor(
    val name: String,
    /** Index into [LanmerelBundle.functions] for the init block. */
    val initFunctionIndex: Int,
    /** Map of event name to function index for all event handler functions. */
    val eventHandlers: Map<String, Int> = emptyMap(),
    /** Names of the StateFlow fields. */
    val stateFlowFields: List<String> = emptyList(),
    /** Index into [LanmerelBundle.typePool] for this ViewModel's type descriptor (-1 if unknown). */
    val typeIndex: Int = -1
)
