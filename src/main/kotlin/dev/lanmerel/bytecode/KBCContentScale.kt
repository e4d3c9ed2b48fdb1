/*
 * Gives each content scale mode its own fixed byte code, from 0 through 6.
 */
package dev.lanmerel.bytecode

object KBCContentScale {
    const val CROP: Byte = 0
    const val FIT: Byte = 1
    const val FILL_BOUNDS: Byte = 2
    const val INSIDE: Byte = 3
    const val NONE: Byte = 4
    const val FILL_HEIGHT: Byte = 5
    const val FILL_WIDTH: Byte = 6
}
