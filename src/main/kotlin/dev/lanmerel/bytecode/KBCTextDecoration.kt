/*
 * Encodes text decoration choices as Byte tokens, with NONE as 0.
 */
package dev.lanmerel.bytecode

object KBCTextDecoration {
    const val NONE: Byte         = 0
    const val UNDERLINE: Byte    = 1
    const val LINE_THROUGH: Byte = 2
}
