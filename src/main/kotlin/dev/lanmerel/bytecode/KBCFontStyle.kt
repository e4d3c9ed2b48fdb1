/*
 * Byte codes for font style: 0 for NORMAL, 1 for ITALIC.
 */
package dev.lanmerel.bytecode

/**
 * Font style
 */
public object KBCFontStyle {
    public const val NORMAL: Byte = 0
    public const val ITALIC: Byte = 1
}
