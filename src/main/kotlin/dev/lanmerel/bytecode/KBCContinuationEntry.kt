package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Entrée de continuation utilisée pour la reprise des fonctions de suspension.
 */
@Serializable
public data class KBCContinuationEntry(
    val continuationId: Int,
    val resumePC: Int
)
