/*
 * Byte codes 0 to 2 for horizontal alignment, START being zero.
 */
package dev.lanmerel.bytecode

/**
 * Horizontal alignment
 */
public object KBCHorizontalAlignment {
    public const val START: Byte = 0
    public const val CENTER_HORIZONTALLY: Byte = 1
    public const val END: Byte = 2
}
