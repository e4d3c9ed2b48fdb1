package dev.lanmerel.bytecode

/**
 * Visual transformation type constants.
 */
object KBCVisualTransformation {
    /**
     * Codes are Bytes, and each constant needs its own distinct value.
     */
    const val NONE: Byte = 0
    const val PASSWORD: Byte = 1
}
