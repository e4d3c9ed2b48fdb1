/*
 * Maps each keyboard type to a Byte code, counting up from TEXT at 0 through DECIMAL at 7.
 */
package dev.lanmerel.bytecode

/** KeyboardType integer codes. */
object KBCKeyboardType {
    const val TEXT: Byte = 0
    const val NUMBER: Byte = 1
    const val PHONE: Byte = 2
    const val URI: Byte = 3
    const val EMAIL: Byte = 4
    const val PASSWORD: Byte = 5
    const val NUMBER_PASSWORD: Byte = 6
    const val DECIMAL: Byte = 7
}
