/*
 * Byte codes for font families, numbered 0 to 4 with DEFAULT as zero.
 */
package dev.lanmerel.bytecode

/**
 * Font family
 */
public object KBCFontFamilyToken {
    public const val DEFAULT: Byte = 0
    public const val SANS_SERIF: Byte = 1
    public const val SERIF: Byte = 2
    public const val MONOSPACE: Byte = 3
    public const val CURSIVE: Byte = 4
}
