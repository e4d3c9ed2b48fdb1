/*
 * Encodes text overflow handling as Byte tokens, from CLIP at 0 to VISIBLE at 2.
 */
package dev.lanmerel.bytecode

object KBCTextOverflow {
    const val CLIP: Byte     = 0
    const val ELLIPSIS: Byte = 1
    const val VISIBLE: Byte  = 2
}
