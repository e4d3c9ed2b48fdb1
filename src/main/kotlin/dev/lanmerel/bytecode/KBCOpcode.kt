/*
 * Assigns one signed byte to each instruction of the bytecode. The codes are grouped by kind into
 * hex ranges, with gaps left between some groups. Every entry is a compile-time constant, so each
 * use is inlined and can serve as a when-branch label. Codes of 0x80 and above do not fit a signed
 * Byte literal, so they are converted with toByte(), which makes them negative. A byte read from a
 * stream must therefore be compared as a Byte, not as an unsigned Int, for those codes to match.
 */
package dev.lanmerel.bytecode

// ─── Opcode table ─────────────────────────────────────────────────────────────

object KBCOpcode {
    // ── Constants & Moves (0x00 – 0x0A) ───────────────────────────────
    const val NOP: Byte              = 0x00
    const val LOAD_INT: Byte         = 0x01
    const val LOAD_LONG: Byte        = 0x02
    const val LOAD_FLOAT: Byte       = 0x03
    const val LOAD_DOUBLE: Byte      = 0x04
    const val LOAD_BOOL_TRUE: Byte   = 0x05
    const val LOAD_BOOL_FALSE: Byte  = 0x06
    const val LOAD_NULL: Byte        = 0x07
    const val LOAD_STRING: Byte      = 0x08
    const val LOAD_UNIT: Byte        = 0x09
    const val MOVE: Byte             = 0x0A

    // ── Arithmetic — Double (0x0B – 0x0E) ─────────────────────────────
    const val ADD_DOUBLE: Byte       = 0x0B
    const val SUB_DOUBLE: Byte       = 0x0C
    const val MUL_DOUBLE: Byte       = 0x0D
    /**
     * 0x0F is left unassigned, and the Int arithmetic block begins at 0x10.
     */
    const val DIV_DOUBLE: Byte       = 0x0E

    // ── Arithmetic — Int (0x10 – 0x15) ────────────────────────────────
    const val ADD_INT: Byte          = 0x10
    /**
     * Double, Int, Long and Float blocks all use the order add, sub, mul, div, so each op sits at
     * the same offset from its block's first code. For example, DIV is +3 in each: 0x0E, 0x13,
     * 0x19 and 0x1F. Int and Long also add mod and neg after div.
     */
    const val SUB_INT: Byte          = 0x11
    const val MUL_INT: Byte          = 0x12
    const val DIV_INT: Byte          = 0x13
    const val MOD_INT: Byte          = 0x14
    const val NEG_INT: Byte          = 0x15

    // ── Arithmetic — Long (0x16 – 0x1B) ───────────────────────────────
    const val ADD_LONG: Byte         = 0x16
    const val SUB_LONG: Byte         = 0x17
    const val MUL_LONG: Byte         = 0x18
    const val DIV_LONG: Byte         = 0x19
    const val MOD_LONG: Byte         = 0x1A
    const val NEG_LONG: Byte         = 0x1B

    // ── Arithmetic — Float (0x1C – 0x1F) ──────────────────────────────
    const val ADD_FLOAT: Byte        = 0x1C
    const val SUB_FLOAT: Byte        = 0x1D
    const val MUL_FLOAT: Byte        = 0x1E
    const val DIV_FLOAT: Byte        = 0x1F

    // ── Comparison & Logic (0x20 – 0x29) ──────────────────────────────
    const val CMP_EQ: Byte           = 0x20
    const val CMP_NEQ: Byte          = 0x21
    const val CMP_LT: Byte           = 0x22
    const val CMP_LTE: Byte          = 0x23
    const val CMP_GT: Byte           = 0x24
    const val CMP_GTE: Byte          = 0x25
    const val CMP_REF_EQ: Byte       = 0x26
    const val IS_NULL: Byte          = 0x27
    const val IS_NOT_NULL: Byte      = 0x28
    /**
     * 0x2A through 0x2F are unassigned, and control flow starts at 0x30.
     */
    const val NOT: Byte              = 0x29

    // ── Control Flow (0x30 – 0x38) ─────────────────────────────────────
    const val JUMP: Byte             = 0x30
    const val JUMP_IF_TRUE: Byte     = 0x31
    const val JUMP_IF_FALSE: Byte    = 0x32
    const val JUMP_IF_NULL: Byte     = 0x33
    const val JUMP_IF_NOT_NULL: Byte = 0x34
    const val RETURN: Byte           = 0x35
    const val THROW: Byte            = 0x36
    const val TRY_CATCH: Byte        = 0x37
    /**
     * 0x39 to 0x3F are free before the object model block at 0x40.
     */
    const val END_TRY: Byte          = 0x38

    // ── Object Model (0x40 – 0x45) ─────────────────────────────────────
    const val NEW_INSTANCE: Byte     = 0x40
    const val GET_FIELD: Byte        = 0x41
    const val SET_FIELD: Byte        = 0x42
    const val INVOKE_VIRTUAL: Byte   = 0x43
    const val INVOKE_STATIC: Byte    = 0x44
    const val INSTANCEOF: Byte       = 0x45

    // ── Integer bit ops (0x46 – 0x4B) ──────────────────────────────────
    const val OR_INT: Byte           = 0x46
    const val AND_INT: Byte          = 0x47
    const val XOR_INT: Byte          = 0x48
    const val SHL_INT: Byte          = 0x49
    const val SHR_INT: Byte          = 0x4A
    /**
     * The bit ops run straight on from INSTANCEOF at 0x45 up to 0x4B, and the call block continues
     * at 0x4C with no gap.
     */
    const val USHR_INT: Byte         = 0x4B

    // ── Function / class / capability calls (0x4C – 0x55) ──────────────
    const val CALL_FUNCTION: Byte           = 0x4C
    const val CALL_FUNCTION_SUSPEND: Byte   = 0x4D
    const val NEW_DATA: Byte         = 0x4E
    const val COPY_DATA: Byte        = 0x4F
    const val INVOKE_CAPABILITY: Byte       = 0x50
    const val INVOKE_CAPABILITY_VOID: Byte  = 0x51
    const val INVOKE_CAPABILITY_SUSPEND: Byte = 0x52
    const val MAKE_LAMBDA: Byte      = 0x53
    const val INVOKE_STDLIB: Byte    = 0x54
    /**
     * 0x56 to 0x5F are unassigned before the collection codes.
     */
    const val RESOLVE_VIEWMODEL: Byte = 0x55

    // ── Collections (0x60 – 0x6A) ──────────────────────────────────────
    const val LIST_NEW: Byte         = 0x60
    const val LIST_ADD: Byte         = 0x61
    const val LIST_GET: Byte         = 0x62
    const val LIST_SIZE: Byte        = 0x63
    const val LIST_FOR_EACH: Byte    = 0x64
    /**
     * LIST_FOR_EACH ends the list codes at 0x64, and 0x65 to 0x67 are skipped, so the map codes
     * start at 0x68.
     */
    const val MAP_NEW: Byte          = 0x68
    const val MAP_PUT: Byte          = 0x69
    /**
     * 0x6B to 0x6F are unused before the coroutine block at 0x70.
     */
    const val MAP_GET: Byte          = 0x6A

    // ── Suspension / Coroutines (0x70 – 0x79) ──────────────────────────
    const val SUSPEND_POINT: Byte    = 0x70
    const val RESUME_VALUE: Byte     = 0x71
    const val RESUME_EXCEPTION: Byte = 0x72
    const val LAUNCH: Byte           = 0x73
    const val ASYNC: Byte            = 0x74
    const val AWAIT: Byte            = 0x75
    const val WITH_CONTEXT: Byte     = 0x76
    const val FLOW_EMIT: Byte        = 0x77
    const val FLOW_COLLECT: Byte     = 0x78
    const val COLLECT_AS_STATE: Byte = 0x79

    // ── Compose primitives (0x80 – 0x88) ───────────────────────────────
    const val COMPOSE_CALL: Byte           = 0x80.toByte()
    const val COMPOSE_REMEMBER: Byte       = 0x81.toByte()
    const val COMPOSE_STATE: Byte          = 0x82.toByte()
    const val COMPOSE_DERIVED: Byte        = 0x83.toByte()
    const val COMPOSE_SIDE_EFFECT: Byte    = 0x84.toByte()
    const val COMPOSE_LAUNCHED_EFFECT: Byte = 0x85.toByte()
    const val COMPOSE_DISPOSABLE_EFFECT: Byte = 0x86.toByte()
    const val COMPOSE_AMBIENT_READ: Byte   = 0x87.toByte()
    const val COMPOSE_KEY: Byte            = 0x88.toByte()

    // ── String operations (0x90 – 0x93) ───────────────────────────────
    const val STRING_CONCAT: Byte    = 0x90.toByte()
    const val STRING_LENGTH: Byte    = 0x91.toByte()
    const val STRING_SUBSTR: Byte    = 0x92.toByte()
    const val INT_TO_STRING: Byte    = 0x93.toByte()

    // ── Type boxing / coercion (0xA0 – 0xAB) ───────────────────────────
    const val CAST: Byte             = 0xA0.toByte()
    const val SAFE_CAST: Byte        = 0xA1.toByte()
    /**
     * Unbox codes are even, and each box code is its unbox code plus one. For example, UNBOX_INT
     * is 0xA2 (-94) and BOX_INT is 0xA3 (-93), and the pattern runs through BOOLEAN at 0xAA and
     * 0xAB.
     */
    const val UNBOX_INT: Byte        = 0xA2.toByte()
    const val BOX_INT: Byte          = 0xA3.toByte()
    const val UNBOX_LONG: Byte       = 0xA4.toByte()
    const val BOX_LONG: Byte         = 0xA5.toByte()
    const val UNBOX_FLOAT: Byte      = 0xA6.toByte()
    const val BOX_FLOAT: Byte        = 0xA7.toByte()
    const val UNBOX_DOUBLE: Byte     = 0xA8.toByte()
    const val BOX_DOUBLE: Byte       = 0xA9.toByte()
    const val UNBOX_BOOLEAN: Byte    = 0xAA.toByte()
    const val BOX_BOOLEAN: Byte      = 0xAB.toByte()

    // ── Cross-island (0xB0 – 0xB1) ─────────────────────────────────────
    const val COMPOSABLE_CALL: Byte  = 0xB0.toByte()
    const val CONSTRUCT_JVM: Byte    = 0xB1.toByte()

    // ── Debug / utilities (0xF0 – 0xF1) ───────────────────────────────
    const val DEBUG_PRINT: Byte      = 0xF0.toByte()
    const val BREAKPOINT: Byte       = 0xF1.toByte()

    /**
     * This is typed Int rather than Byte. Its value, 0x77 (119), is written as a literal rather
     * than derived from the entries above, so it does not change when codes are added or removed.
     */
    const val OPCODE_COUNT: Int      = 0x77
}
