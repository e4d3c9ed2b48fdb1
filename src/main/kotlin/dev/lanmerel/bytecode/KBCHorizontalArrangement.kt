/*
 * Byte codes 0 to 5 for horizontal arrangement.
 */
package dev.lanmerel.bytecode

/**
 * Horizontal arrangement
 */
public object KBCHorizontalArrangement {
    public const val START: Byte = 0
    /**
     * END is 1 here but 2 in KBCHorizontalAlignment.
     */
    public const val END: Byte = 1
    public const val CENTER: Byte = 2
    public const val SPACE_EVENLY: Byte = 3
    public const val SPACE_BETWEEN: Byte = 4
    public const val SPACE_AROUND: Byte = 5
}
