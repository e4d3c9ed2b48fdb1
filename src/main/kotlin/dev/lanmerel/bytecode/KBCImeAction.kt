/*
 * Byte codes 0 to 7 for IME actions.
 */
package dev.lanmerel.bytecode

/**
 * IME action type
 */
public object KBCImeAction {
    public const val DEFAULT: Byte = 0
    /**
     * NONE has its own code, separate from DEFAULT, which is zero.
     */
    public const val NONE: Byte = 1
    public const val GO: Byte = 2
    public const val SEARCH: Byte = 3
    public const val SEND: Byte = 4
    public const val NEXT: Byte = 5
    public const val DONE: Byte = 6
    public const val PREVIOUS: Byte = 7
}
