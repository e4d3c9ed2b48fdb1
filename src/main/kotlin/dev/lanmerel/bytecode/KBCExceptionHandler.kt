package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Exception handler within a function
 */
@Serializable
public data class KBCExceptionHandler(
    val tryStartPC: Int,
    val tryEndPC: Int,
    val handlerPC: Int,
    val exceptionTypeIdx: Short
)
