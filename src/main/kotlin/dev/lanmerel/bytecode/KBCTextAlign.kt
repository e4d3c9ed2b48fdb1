/*
 * Gives each text alignment a fixed Byte token, numbered 0 through 5.
 */
package dev.lanmerel.bytecode

/**
 * TextAlign token constants.
 */
object KBCTextAlign {
    const val START: Byte   = 0
    const val END: Byte     = 1
    const val CENTER: Byte  = 2
    const val JUSTIFY: Byte = 3
    const val LEFT: Byte    = 4
    const val RIGHT: Byte   = 5
}
