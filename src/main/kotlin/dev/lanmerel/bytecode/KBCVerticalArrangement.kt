/*
 * Byte codes 0 to 5 for six vertical arrangements; TOP, CENTER and BOTTOM reuse
 * KBCVerticalAlignment's numbers.
 */
package dev.lanmerel.bytecode

object KBCVerticalArrangement {
    const val TOP            : Byte = 0
    const val CENTER         : Byte = 1
    const val BOTTOM         : Byte = 2
    const val SPACE_EVENLY   : Byte = 3
    const val SPACE_BETWEEN  : Byte = 4
    const val SPACE_AROUND   : Byte = 5
}
