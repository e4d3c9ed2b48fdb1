package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Continuation entry used to resume suspend functions.
 */
@Serializable
public data class KBCContinuationEntry(
    val continuationId: Int,
    val resumePC: Int
)
