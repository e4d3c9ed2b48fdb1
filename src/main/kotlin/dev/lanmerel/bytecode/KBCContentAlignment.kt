package dev.lanmerel.bytecode

/**
 * Encoded byte forms for content alignment values.
 */
object KBCContentAlignment {
    // Alignment (9-cell grid)
    const val TOP_START: Byte = 0
    /**
     * Value is row * 3 + column; e.g. BOTTOM_END = 2 * 3 + 2 = 8.
     */
    const val TOP_CENTER: Byte = 1
    const val TOP_END: Byte = 2
    const val CENTER_START: Byte = 3
    const val CENTER: Byte = 4
    const val CENTER_END: Byte = 5
    const val BOTTOM_START: Byte = 6
    const val BOTTOM_CENTER: Byte = 7
    const val BOTTOM_END: Byte = 8
}
