/*
 * Pairs each one-byte KBC opcode with a descriptor giving its mnemonic, operand layout,
 * description and operand byte count, and turns an opcode byte into a printable name. The table is
 * a read-only map built once, when the object is first used. nameOf only reads from descriptors,
 * so the only state involved is that fixed map, and no call order is required. Keys are signed
 * Kotlin Bytes, so opcodes from 0x80 upward are written as negative literals. For example,
 * (-0x80).toByte() is the unsigned byte 0x80 and (-0x0F).toByte() is 0xF1.
 */
package dev.lanmerel.bytecode

/**
 * Being an object, the table is a single instance shared by all callers. Nothing here writes to it
 * after construction, so every caller sees the same entries. Code that decodes or prints
 * instructions can use descriptors for the layout and size of each operand, and nameOf for labels.
 */
object KBCOpcodeInfo {

    /**
     * The opcode value is not stored in the descriptor; it is only the map key, so one descriptor
     * does not know its own opcode. operandByteCount counts only the bytes after the opcode byte.
     * For fixed entries it equals the sum of the widths in parentheses in operandLayout, for
     * example LOAD_INT is 1 + 4 = 5 and TRY_CATCH is 4 + 2 = 6. The value -1 marks layouts whose
     * length depends on a count byte such as argc, keyc or fieldCount. Data-class equality
     * compares all four fields.
     */
    data class OpcodeDescriptor(
        val name: String,
        val operandLayout: String,   // human-readable operand description
        val description: String,
        val operandByteCount: Int    // -1 = variable
    )

    /**
     * Entries are listed by group, not in numeric order; the bitwise ops 0x46 to 0x4B sit between
     * the int and long arithmetic. Map lookup is unaffected by that order. mapOf keeps the last
     * pair for a repeated key, so a duplicated opcode would silently replace the earlier
     * descriptor; every key must stay unique. Values left out, such as 0x0F or 0x2A, have no
     * entry, and lookups for them return null. When you add an opcode, make its byte count match
     * its layout. For example, INVOKE_STATIC has a fixed 6-byte prefix (1 + 2 + 2 + 1) before its
     * argc registers.
     */
    val descriptors: Map<Byte, OpcodeDescriptor> = mapOf(
        // ── Core ──────────────────────────────────────────────────────
        0x00.toByte() to OpcodeDescriptor("NOP",             "",                                     "No operation",                              0),
        0x01.toByte() to OpcodeDescriptor("LOAD_INT",        "dst:Reg(1) value:Int(4)",              "Load 32-bit int into register",             5),
        0x02.toByte() to OpcodeDescriptor("LOAD_LONG",       "dst:Reg(1) value:Long(8)",             "Load 64-bit long into register",            9),
        0x03.toByte() to OpcodeDescriptor("LOAD_FLOAT",      "dst:Reg(1) value:Float(4)",            "Load 32-bit float into register",           5),
        0x04.toByte() to OpcodeDescriptor("LOAD_DOUBLE",     "dst:Reg(1) value:Double(8)",           "Load 64-bit double into register",          9),
        0x05.toByte() to OpcodeDescriptor("LOAD_BOOL_TRUE",  "dst:Reg(1)",                          "Load true into register",                   1),
        0x06.toByte() to OpcodeDescriptor("LOAD_BOOL_FALSE", "dst:Reg(1)",                          "Load false into register",                  1),
        0x07.toByte() to OpcodeDescriptor("LOAD_NULL",       "dst:Reg(1)",                          "Load null into register",                   1),
        0x08.toByte() to OpcodeDescriptor("LOAD_STRING",     "dst:Reg(1) poolIdx:Short(2)",          "Load string from pool into register",       3),
        0x09.toByte() to OpcodeDescriptor("LOAD_UNIT",       "dst:Reg(1)",                          "Load Kotlin Unit into register",            1),
        0x0A.toByte() to OpcodeDescriptor("MOVE",            "dst:Reg(1) src:Reg(1)",               "Copy value between registers",              2),

        // ── Arithmetic ────────────────────────────────────────────────
        0x0B.toByte() to OpcodeDescriptor("ADD_DOUBLE",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Add two doubles",      3),
        0x0C.toByte() to OpcodeDescriptor("SUB_DOUBLE",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Subtract two doubles", 3),
        0x0D.toByte() to OpcodeDescriptor("MUL_DOUBLE",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Multiply two doubles", 3),
        0x0E.toByte() to OpcodeDescriptor("DIV_DOUBLE",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Divide two doubles",   3),
        0x10.toByte() to OpcodeDescriptor("ADD_INT",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Add two ints",         3),
        0x11.toByte() to OpcodeDescriptor("SUB_INT",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Subtract two ints",    3),
        0x12.toByte() to OpcodeDescriptor("MUL_INT",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Multiply two ints",    3),
        0x13.toByte() to OpcodeDescriptor("DIV_INT",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Divide two ints",      3),
        0x14.toByte() to OpcodeDescriptor("MOD_INT",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Int modulo",           3),
        0x15.toByte() to OpcodeDescriptor("NEG_INT",         "dst:Reg(1) src:Reg(1)",               "Negate an int",        2),
        // ── Bitwise int ops ───────────────────────────────────────────
        0x46.toByte() to OpcodeDescriptor("OR_INT",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Bitwise OR of two ints",                  3),
        0x47.toByte() to OpcodeDescriptor("AND_INT",     "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Bitwise AND of two ints",                 3),
        0x48.toByte() to OpcodeDescriptor("XOR_INT",     "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Bitwise XOR of two ints",                 3),
        0x49.toByte() to OpcodeDescriptor("SHL_INT",     "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Arithmetic left shift (lhs shl rhs)",     3),
        0x4A.toByte() to OpcodeDescriptor("SHR_INT",     "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Arithmetic right shift (lhs shr rhs)",    3),
        0x4B.toByte() to OpcodeDescriptor("USHR_INT",    "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)", "Logical right shift (lhs ushr rhs)",      3),
        0x16.toByte() to OpcodeDescriptor("ADD_LONG",        "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Add two longs",       3),
        0x17.toByte() to OpcodeDescriptor("SUB_LONG",        "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Subtract two longs",  3),
        0x18.toByte() to OpcodeDescriptor("MUL_LONG",        "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Multiply two longs",  3),
        0x19.toByte() to OpcodeDescriptor("DIV_LONG",        "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Divide two longs",    3),
        0x1A.toByte() to OpcodeDescriptor("MOD_LONG",        "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Long modulo",         3),
        0x1B.toByte() to OpcodeDescriptor("NEG_LONG",        "dst:Reg(1) src:Reg(1)",               "Negate a long",       2),
        0x1C.toByte() to OpcodeDescriptor("ADD_FLOAT",       "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Add two floats",      3),
        0x1D.toByte() to OpcodeDescriptor("SUB_FLOAT",       "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Subtract two floats", 3),
        0x1E.toByte() to OpcodeDescriptor("MUL_FLOAT",       "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Multiply two floats", 3),
        0x1F.toByte() to OpcodeDescriptor("DIV_FLOAT",       "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Divide two floats",   3),

        // ── Comparison ───────────────────────────────────────────────
        0x20.toByte() to OpcodeDescriptor("CMP_EQ",          "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Structural equality (==)",    3),
        0x21.toByte() to OpcodeDescriptor("CMP_NEQ",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Structural inequality (!=)",  3),
        0x22.toByte() to OpcodeDescriptor("CMP_LT",          "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Less than (<)",               3),
        0x23.toByte() to OpcodeDescriptor("CMP_LTE",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Less than or equal (<=)",     3),
        0x24.toByte() to OpcodeDescriptor("CMP_GT",          "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Greater than (>)",            3),
        0x25.toByte() to OpcodeDescriptor("CMP_GTE",         "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Greater than or equal (>=)",  3),
        0x26.toByte() to OpcodeDescriptor("CMP_REF_EQ",      "dst:Reg(1) lhs:Reg(1) rhs:Reg(1)",   "Referential equality (===)",  3),
        0x27.toByte() to OpcodeDescriptor("IS_NULL",          "dst:Reg(1) src:Reg(1)",               "Check if null",               2),
        0x28.toByte() to OpcodeDescriptor("IS_NOT_NULL",     "dst:Reg(1) src:Reg(1)",               "Check if not null",           2),
        0x29.toByte() to OpcodeDescriptor("NOT",             "dst:Reg(1) src:Reg(1)",               "Boolean negation",            2),

        // ── Control Flow ─────────────────────────────────────────────
        0x30.toByte() to OpcodeDescriptor("JUMP",            "target:PC(4)",                        "Unconditional jump",             4),
        0x31.toByte() to OpcodeDescriptor("JUMP_IF_TRUE",    "cond:Reg(1) target:PC(4)",            "Jump if register is true",       5),
        0x32.toByte() to OpcodeDescriptor("JUMP_IF_FALSE",   "cond:Reg(1) target:PC(4)",            "Jump if register is false",      5),
        0x33.toByte() to OpcodeDescriptor("JUMP_IF_NULL",    "src:Reg(1) target:PC(4)",             "Jump if register is null",       5),
        0x34.toByte() to OpcodeDescriptor("JUMP_IF_NOT_NULL","src:Reg(1) target:PC(4)",            "Jump if register is not null",   5),
        0x35.toByte() to OpcodeDescriptor("RETURN",          "src:Reg(1)",                          "Return from function",           1),
        0x36.toByte() to OpcodeDescriptor("THROW",           "src:Reg(1)",                          "Throw exception",                1),
        0x37.toByte() to OpcodeDescriptor("TRY_CATCH",       "handlerPC:PC(4) exTypeIdx:Short(2)", "Begin try-catch block",          6),
        0x38.toByte() to OpcodeDescriptor("END_TRY",         "",                                    "End try-catch block",            0),

        // ── JVM Interop ──────────────────────────────────────────────
        0x40.toByte() to OpcodeDescriptor("NEW_INSTANCE",    "dst:Reg(1) classIdx:Short(2)",        "Allocate new object",            3),
        0x41.toByte() to OpcodeDescriptor("GET_FIELD",       "dst:Reg(1) obj:Reg(1) fieldIdx:Short(2)", "Read object field",         4),
        0x42.toByte() to OpcodeDescriptor("SET_FIELD",       "obj:Reg(1) fieldIdx:Short(2) src:Reg(1)", "Write object field",        4),
        0x43.toByte() to OpcodeDescriptor("INVOKE_VIRTUAL",  "dst:Reg(1) obj:Reg(1) methodIdx:Short(2) argc:Byte(1) args:Reg[]", "Virtual method dispatch", -1),
        0x44.toByte() to OpcodeDescriptor("INVOKE_STATIC",   "dst:Reg(1) classIdx:Short(2) methodIdx:Short(2) argc:Byte(1) args:Reg[]", "Static method call", -1),
        0x45.toByte() to OpcodeDescriptor("INSTANCEOF",      "dst:Reg(1) obj:Reg(1) typeIdx:Short(2)", "Type check (is)",             4),
        0x4C.toByte() to OpcodeDescriptor(
            "CALL_FUNCTION",
            "dst:Reg(1) fnIdx:Short(2) argc:Byte(1) args:Reg[]",
            "Call a KBC function in a sub-frame (methods pass the receiver in arg0)",
            -1
        ),
        0x4D.toByte() to OpcodeDescriptor(
            "CALL_FUNCTION_SUSPEND",
            "dst:Reg(1) fnIdx:Short(2) argc:Byte(1) args:Reg[]",
            "Call a KBC suspend function; yields via the following SUSPEND_POINT",
            -1
        ),
        0x4E.toByte() to OpcodeDescriptor(
            "NEW_DATA",
            "dst:Reg(1) typeIdx:Short(2) fieldCount:Byte(1) [ordinal:Byte(1) valueReg:Reg(1)]*",
            "Construct a KBC data-class instance, binding fields by ordinal",
            -1
        ),
        0x4F.toByte() to OpcodeDescriptor(
            "COPY_DATA",
            "dst:Reg(1) src:Reg(1) overrideCount:Byte(1) [ordinal:Byte(1) valueReg:Reg(1)]*",
            "Shallow-copy a KBC data-class instance with ordinal overrides (data class copy)",
            -1
        ),
        0x53.toByte() to OpcodeDescriptor(
            "MAKE_LAMBDA",
            "dst:Reg(1) fnIdx:Short(2) captureCount:Byte(1) captureRegs:Reg[]",
            "Materialise a real function value from a KBC function index + captured registers",
            -1
        ),
        0x54.toByte() to OpcodeDescriptor(
            "INVOKE_STDLIB",
            "dst:Reg(1) fqNameIdx:Short(2) argc:Byte(1) args:Reg[]",
            "Invoke an allowlisted top-level kotlinx stdlib function (MutableStateFlow/asStateFlow/update)",
            -1
        ),
        0x55.toByte() to OpcodeDescriptor(
            "RESOLVE_VIEWMODEL",
            "dst:Reg(1) descIdx:Short(2)",
            "Resolve the cached, lifecycle-scoped KBC ViewModel instance for a bundle descriptor",
            3
        ),

        // ── Capability (0x50–0x52) ────────────────────────────────────
        0x50.toByte() to OpcodeDescriptor("INVOKE_CAPABILITY",       "dst:Reg(1) capId:Short(2) argc:Byte(1) args:Reg[]", "Invoke capability with return value", -1),
        0x51.toByte() to OpcodeDescriptor("INVOKE_CAPABILITY_VOID",  "capId:Short(2) argc:Byte(1) args:Reg[]",            "Invoke void capability",             -1),
        0x52.toByte() to OpcodeDescriptor("INVOKE_CAPABILITY_SUSPEND","dst:Reg(1) capId:Short(2) argc:Byte(1) args:Reg[]", "Invoke suspend capability",           -1),

        // ── Collections ───────────────────────────────────────────────
        0x60.toByte() to OpcodeDescriptor("LIST_NEW",       "dst:Reg(1)",                           "Create empty list",            1),
        0x61.toByte() to OpcodeDescriptor("LIST_ADD",       "list:Reg(1) element:Reg(1)",           "Append to list",                2),
        0x62.toByte() to OpcodeDescriptor("LIST_GET",       "dst:Reg(1) list:Reg(1) idx:Reg(1)",   "Get list element by index",     3),
        0x63.toByte() to OpcodeDescriptor("LIST_SIZE",      "dst:Reg(1) list:Reg(1)",               "Get list size",                 2),
        0x64.toByte() to OpcodeDescriptor("LIST_FOR_EACH",  "list:Reg(1) elemReg:Reg(1) bodyEndPC:PC(4)", "Iterate over list",       6),
        0x68.toByte() to OpcodeDescriptor("MAP_NEW",        "dst:Reg(1)",                           "Create empty map",              1),
        0x69.toByte() to OpcodeDescriptor("MAP_PUT",        "map:Reg(1) key:Reg(1) value:Reg(1)",   "Put key-value into map",        3),
        0x6A.toByte() to OpcodeDescriptor("MAP_GET",        "dst:Reg(1) map:Reg(1) key:Reg(1)",     "Get value from map by key",     3),

        // ── Coroutines (0x70–0x79) ───────────────────────────────────
        0x70.toByte() to OpcodeDescriptor("SUSPEND_POINT",   "contId:Int(4)",                        "Save frame and yield to scheduler",     4),
        0x71.toByte() to OpcodeDescriptor("RESUME_VALUE",    "dst:Reg(1)",                           "Load resumed value from continuation",  1),
        0x72.toByte() to OpcodeDescriptor("RESUME_EXCEPTION","dst:Reg(1)",                           "Load resumed exception from continuation", 1),
        0x73.toByte() to OpcodeDescriptor("LAUNCH",          "fnIdx:Short(2) argc:Byte(1) args:Reg[] scopeReg:Reg(1)", "Launch coroutine", -1),
        0x74.toByte() to OpcodeDescriptor("ASYNC",           "dst:Reg(1) fnIdx:Short(2) argc:Byte(1) args:Reg[] scopeReg:Reg(1)", "Launch async coroutine", -1),
        0x75.toByte() to OpcodeDescriptor("AWAIT",           "dst:Reg(1) deferredReg:Reg(1)",        "Await deferred value",                  2),
        0x76.toByte() to OpcodeDescriptor("WITH_CONTEXT",    "dispatcherCapId:Short(2) fnIdx:Short(2) argc:Byte(1) args:Reg[]", "Switch coroutine context", -1),
        0x77.toByte() to OpcodeDescriptor("FLOW_EMIT",       "flowReg:Reg(1) valueReg:Reg(1)",       "Emit value into flow",                  2),
        0x78.toByte() to OpcodeDescriptor("FLOW_COLLECT",    "flowReg:Reg(1) collectorFnIdx:Short(2)", "Collect from flow",      3),
        0x79.toByte() to OpcodeDescriptor("COLLECT_AS_STATE","dst:Reg(1) flowReg:Reg(1) initialReg:Reg(1)", "Convert flow to compose state",   3),

        // ── Composable Bridge ────────────────────────────────────────
        (-0x80).toByte() to OpcodeDescriptor("COMPOSE_CALL",              "composableIdx:Short(2) argc:Byte(1) args:Reg[]",              "Call composable function",         -1),
        (-0x7F).toByte() to OpcodeDescriptor("COMPOSE_REMEMBER",          "dst:Reg(1) calcFnIdx:Short(2) keyc:Byte(1) keys:Reg[]",      "remember with dependency keys",    -1),
        (-0x7E).toByte() to OpcodeDescriptor("COMPOSE_STATE",             "dst:Reg(1) initialReg:Reg(1)",                                 "mutableStateOf(initial)",          2),
        (-0x7D).toByte() to OpcodeDescriptor("COMPOSE_DERIVED",           "dst:Reg(1) calcFnIdx:Short(2)",                               "derivedStateOf",                   3),
        (-0x7C).toByte() to OpcodeDescriptor("COMPOSE_SIDE_EFFECT",       "effectFnIdx:Short(2) keyc:Byte(1) keys:Reg[]",               "SideEffect",                      -1),
        (-0x7B).toByte() to OpcodeDescriptor("COMPOSE_LAUNCHED_EFFECT",   "effectFnIdx:Short(2) keyc:Byte(1) keys:Reg[]",               "LaunchedEffect",                   -1),
        (-0x7A).toByte() to OpcodeDescriptor("COMPOSE_DISPOSABLE_EFFECT", "effectFnIdx:Short(2) keyc:Byte(1) keys:Reg[]",               "DisposableEffect",                 -1),
        (-0x79).toByte() to OpcodeDescriptor("COMPOSE_AMBIENT_READ",      "dst:Reg(1) ambientCapId:Short(2)",                             "Read CompositionLocal",            3),
        (-0x78).toByte() to OpcodeDescriptor("COMPOSE_KEY",               "keyReg:Reg(1) bodyFnIdx:Short(2)",                             "key(value) { body }",              3),

        // ── String & Utility ─────────────────────────────────────────
        (-0x70).toByte() to OpcodeDescriptor("STRING_CONCAT", "dst:Reg(1) argc:Byte(1) args:Reg[]", "Concatenate strings",     -1),
        (-0x6F).toByte() to OpcodeDescriptor("STRING_LENGTH", "dst:Reg(1) src:Reg(1)",             "Get string length",          2),
        (-0x6E).toByte() to OpcodeDescriptor("STRING_SUBSTR", "dst:Reg(1) src:Reg(1) start:Reg(1) end:Reg(1)", "Extract substring", 4),
        (-0x6D).toByte() to OpcodeDescriptor("INT_TO_STRING", "dst:Reg(1) src:Reg(1)",             "Convert int to string",      2),
        (-0x60).toByte() to OpcodeDescriptor("CAST",         "dst:Reg(1) src:Reg(1) typeIdx:Short(2)", "Unsafe cast (throws on failure)", 4),
        (-0x5F).toByte() to OpcodeDescriptor("SAFE_CAST",    "dst:Reg(1) src:Reg(1) typeIdx:Short(2)", "Safe cast (null on failure)",    4),
        (-0x5E).toByte() to OpcodeDescriptor("UNBOX_INT",    "dst:Reg(1) src:Reg(1)",                "Unbox Int? to Int",                      2),
        (-0x5D).toByte() to OpcodeDescriptor("BOX_INT",      "dst:Reg(1) src:Reg(1)",                "Box Int to Int?",                        2),
        (-0x5C).toByte() to OpcodeDescriptor("UNBOX_LONG",   "dst:Reg(1) src:Reg(1)",                "Unbox Long? to Long",                    2),
        (-0x5B).toByte() to OpcodeDescriptor("BOX_LONG",     "dst:Reg(1) src:Reg(1)",                "Box Long to Long?",                      2),
        (-0x5A).toByte() to OpcodeDescriptor("UNBOX_FLOAT",  "dst:Reg(1) src:Reg(1)",                "Unbox Float? to Float",                  2),
        (-0x59).toByte() to OpcodeDescriptor("BOX_FLOAT",    "dst:Reg(1) src:Reg(1)",                "Box Float to Float?",                    2),
        (-0x58).toByte() to OpcodeDescriptor("UNBOX_DOUBLE", "dst:Reg(1) src:Reg(1)",                "Unbox Double? to Double",                2),
        (-0x57).toByte() to OpcodeDescriptor("BOX_DOUBLE",   "dst:Reg(1) src:Reg(1)",                "Box Double to Double?",                  2),
        (-0x56).toByte() to OpcodeDescriptor("UNBOX_BOOLEAN","dst:Reg(1) src:Reg(1)",                "Unbox Boolean? to Boolean",              2),
        (-0x55).toByte() to OpcodeDescriptor("BOX_BOOLEAN",  "dst:Reg(1) src:Reg(1)",                "Box Boolean to Boolean?",                2),

        // ── Compose + JVM Bridge ──────────────────────────────────────────
        (-0x50).toByte() to OpcodeDescriptor("COMPOSABLE_CALL",
            "adapterId:Short(2) paramCount:Byte(1) [paramIndex:Byte(1) KBCValue]*",
            "Calls a @Composable function via its registered adapter. " +
            "Only non-default params encoded. All others use Compose defaults.", -1),
        (-0x4F).toByte() to OpcodeDescriptor("CONSTRUCT_JVM",
            "dst:Reg(1) adapterId:Short(2) paramCount:Byte(1) [paramIndex:Byte(1) KBCValue]*",
            "Constructs a JVM object and stores it in dst register. " +
            "Used for TextStyle, KeyboardOptions, Shape, and all complex Compose types.", -1),

        // ── Debug ────────────────────────────────────────────────────
        (-0x10).toByte() to OpcodeDescriptor("DEBUG_PRINT",  "reg:Reg(1)",   "Print register to logcat (debug only)",  1),
        (-0x0F).toByte() to OpcodeDescriptor("BREAKPOINT",   "",             "Pause execution for debugger",            0),
    )

    /**
     * The lookup returns the mnemonic when the map has an entry for the byte. Otherwise it builds
     * a label from the byte's unsigned value. toInt() sign-extends, so masking with 0xFF is what
     * turns a negative byte into 0 to 255. Without the mask, -1 would print as "-1" instead of
     * "FF". The digits are then uppercased and padded to two characters. For example, byte 0x0F
     * becomes 15, then "f", then "F", then "0F", giving UNKNOWN(0x0F). The byte (-0x01) becomes
     * 255 and gives UNKNOWN(0xFF). This function never returns null and never throws for any byte
     * value.
     */
    fun nameOf(opcode: Byte): String =
        descriptors[opcode]?.name
            ?: "UNKNOWN(0x${opcode.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0')})"
}
