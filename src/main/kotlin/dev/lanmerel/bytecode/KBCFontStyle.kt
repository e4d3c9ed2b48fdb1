package dev.lanmerel.bytecode

/**
 * Estilo de fuente
 */
public object KBCFontStyle {
    /**
     * Only two codes: NORMAL is 0 and ITALIC is 1.
     */
    public const val NORMAL: Byte = 0
    public const val ITALIC: Byte = 1
}
