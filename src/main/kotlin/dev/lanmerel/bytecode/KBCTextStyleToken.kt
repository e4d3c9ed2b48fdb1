/*
 * Numbers the fifteen typography styles as Byte tokens from 0 to 14.
 */
package dev.lanmerel.bytecode

/**
 * MaterialTheme.typography token codes.
 */
object KBCTextStyleToken {
    /**
     * Codes run in groups of three (Large, Medium, Small), so group index g and size index s give
     * 3*g + s. For example, TITLE is group 2 and Small is 2, which gives 8.
     */
    const val DISPLAY_LARGE: Byte  = 0
    const val DISPLAY_MEDIUM: Byte = 1
    const val DISPLAY_SMALL: Byte  = 2
    const val HEADLINE_LARGE: Byte = 3
    const val HEADLINE_MEDIUM: Byte= 4
    const val HEADLINE_SMALL: Byte = 5
    const val TITLE_LARGE: Byte    = 6
    const val TITLE_MEDIUM: Byte   = 7
    const val TITLE_SMALL: Byte    = 8
    const val BODY_LARGE: Byte     = 9
    const val BODY_MEDIUM: Byte    = 10
    const val BODY_SMALL: Byte     = 11
    const val LABEL_LARGE: Byte    = 12
    const val LABEL_MEDIUM: Byte   = 13
    const val LABEL_SMALL: Byte    = 14
}
