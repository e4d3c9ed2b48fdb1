/*
 * Byte constants naming three vertical alignment options, numbered 0 to 2.
 */
package dev.lanmerel.bytecode

object KBCVerticalAlignment {
    const val TOP                : Byte = 0
    const val CENTER_VERTICALLY  : Byte = 1
    const val BOTTOM             : Byte = 2
}
