/*
 * Gives each constructor invocation a fixed Short identifier. Framework entries are grouped by
 * area and numbered one after another from 0x0001 to 0x0023, with no gaps and no repeats.
 * APP_SPECIFIC_START marks where the range kept for application types begins.
 */
package dev.lanmerel.bytecode

/**
 * Registry of stable constructor invocation IDs.
 * IDs 0x0001–0x3FFF belong to the framework.
 * IDs 0x4000–0xFFFF are available for app-specific types.
 */
object KBCConstructorIds {
    const val TEXT_STYLE: Short = 0x0001
    const val SPAN_STYLE: Short = 0x0002
    const val PARAGRAPH_STYLE: Short = 0x0003
    const val KEYBOARD_OPTIONS: Short = 0x0004
    const val KEYBOARD_ACTIONS: Short = 0x0005
    const val TEXT_FIELD_VALUE: Short = 0x0006
    const val ROUNDED_CORNER_SHAPE: Short = 0x0007
    const val CUT_CORNER_SHAPE: Short = 0x0008
    const val SHADOW: Short = 0x0009
    const val OFFSET: Short = 0x000A
    const val BORDER_STROKE: Short = 0x000B
    const val ANNOTATED_STRING: Short = 0x000C

    // ── TextFieldColors builders ───────────────────────────────────────────
    const val TF_COLORS: Short = 0x000D
    /**
     * These are kept apart from TEXT_FIELD_COLORS (0x001A) and OUTLINED_TEXT_FIELD_COLORS
     * (0x001B), and each of the four has its own code.
     */
    const val OUTLINED_TF_COLORS: Short = 0x000E

    // ── Interaction / Rendering ────────────────────────────────────────────
    const val VISUAL_TRANSFORM_PASSWORD: Short = 0x000F
    const val TEXT_SELECTION_COLORS: Short = 0x0010
    const val MUTABLE_INTERACTION_SOURCE: Short = 0x0011

    // ── Material3 component colors ─────────────────────────────────────────
    const val CARD_COLORS: Short = 0x0012
    const val CARD_ELEVATION: Short = 0x0013
    const val BUTTON_COLORS: Short = 0x0014
    const val BUTTON_ELEVATION: Short = 0x0015
    const val ICON_BUTTON_COLORS: Short = 0x0016
    const val SWITCH_COLORS: Short = 0x0017
    const val CHECKBOX_COLORS: Short = 0x0018
    const val RADIO_BUTTON_COLORS: Short = 0x0019
    const val TEXT_FIELD_COLORS: Short = 0x001A
    const val OUTLINED_TEXT_FIELD_COLORS: Short = 0x001B
    const val SLIDER_COLORS: Short = 0x001C
    const val SURFACE_COLORS: Short = 0x001D
    const val ASSIST_CHIP_COLORS: Short = 0x001E
    const val FILTER_CHIP_COLORS: Short = 0x001F
    const val TOP_APP_BAR_COLORS: Short = 0x0020

    // RoundedCornerShape variants (percent and per-corner).
    const val ROUNDED_CORNER_SHAPE_PERCENT: Short = 0x0021
    /**
     * New framework codes must stay below 0x4000, and the next free one after this block is
     * 0x0024.
     */
    const val ROUNDED_CORNER_SHAPE_DP_PER_CORNER: Short = 0x0022
    const val ROUNDED_CORNER_SHAPE_PERCENT_PER_CORNER: Short = 0x0023

    /**
     * 0x4000 (16384) fits in a positive Short, so toShort() keeps its value. Codes above 0x7FFF in
     * the documented app range come out negative, so 0xFFFF becomes -1.
     */
    const val APP_SPECIFIC_START: Short = 0x4000.toShort()
}
