package dev.lanmerel.bytecode

/**
 * SpacedByAlignment token values.
 *
 *   NONE         = -1  (no spacedBy argument)
 *   START_OR_TOP =  0  (Start for Row, Top for Column)
 *   CENTER       =  1  (CenterHorizontally / CenterVertically)
 *   END_OR_BOTTOM=  2  (End for Row, Bottom for Column)
 */
object KBCSpacedByAlignment {
    /**
     * Read as an unsigned byte, -1 is 0xFF (255), outside the 0–2 range of the other tokens.
     */
    const val NONE: Byte           = -1
    const val START_OR_TOP: Byte   = 0
    const val CENTER: Byte         = 1
    const val END_OR_BOTTOM: Byte  = 2
}
