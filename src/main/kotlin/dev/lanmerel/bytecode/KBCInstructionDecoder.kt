/*
 * Turns a packed bytecode array into KBCInstruction values. decode reads one opcode byte and then
 * its operands in big-endian order, returning the instruction and the offset just past it.
 * decodeAll starts at zero and feeds each returned offset into the next decode call. Registers are
 * read as unsigned bytes, table and pool indices as unsigned 16-bit values, and targets and
 * literals as signed 32- or 64-bit values. Shared operand layouts go through small helpers that
 * take a factory lambda. A truncated array makes array indexing throw
 * ArrayIndexOutOfBoundsException, and an unlisted opcode throws IllegalArgumentException.
 */
package dev.lanmerel.bytecode

/**
 * Holds no state: every call works only on its arguments and local variables, so calls do not
 * depend on one another.
 */
object KBCInstructionDecoder {

    /**
     * offset must point at an opcode byte. The Int in the result is where the next instruction
     * starts. For example, bytes 01 03 00 00 00 2A at offset 0 decode to LoadInt(3, 42) with next
     * offset 6.
     */
    fun decode(code: ByteArray, offset: Int): Pair<KBCInstruction, Int> {
        // pos is the cursor moved past each operand as it is read. offset stays unchanged so the
        // error message can report where the bad opcode began.
        var pos = offset
        // op is a signed Byte, so every branch compares against toByte() constants. Opcodes 0x80
        // and above compare as negative bytes, for example 0xA0.toByte() is -96.
        val op = code[pos]; pos++

        return when (op) {
            // ── Constant loads ──────────────────────────────────────────
            0x00.toByte() -> Pair(KBCInstruction.Nop, pos)
            // Layout is [01][dst:u8][value:i32], six bytes including the opcode.
            0x01.toByte() -> decodeRegInt(code, pos) { r, v -> KBCInstruction.LoadInt(r, v) }
            // Layout is [02][dst:u8][value:i64], ten bytes in total.
            0x02.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val v = readLong(code, pos); pos += 8
                Pair(KBCInstruction.LoadLong(dst, v), pos)
            }
            // The four bytes are raw IEEE 754 bits, not an integer value. For example, 0x3F800000
            // becomes 1.0f.
            0x03.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val bits = readInt(code, pos); pos += 4
                Pair(KBCInstruction.LoadFloat(dst, Float.fromBits(bits)), pos)
            }
            // As with the float load, the eight bytes are raw bits turned into a Double, ten bytes
            // in total.
            0x04.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val bits = readLong(code, pos); pos += 8
                Pair(KBCInstruction.LoadDouble(dst, Double.fromBits(bits)), pos)
            }
            // Single-register forms return pos + 1 directly instead of advancing pos, two bytes in
            // total.
            0x05.toByte() -> Pair(KBCInstruction.LoadBoolTrue(readUByte(code, pos)), pos + 1)
            0x06.toByte() -> Pair(KBCInstruction.LoadBoolFalse(readUByte(code, pos)), pos + 1)
            0x07.toByte() -> Pair(KBCInstruction.LoadNull(readUByte(code, pos)), pos + 1)
            // Only the unsigned 16-bit pool index (0..65535) is stored. The string itself is not
            // looked up here.
            0x08.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val poolIdx = readUShort(code, pos); pos += 2
                Pair(KBCInstruction.LoadString(dst, poolIdx), pos)
            }
            0x09.toByte() -> Pair(KBCInstruction.LoadUnit(readUByte(code, pos)), pos + 1)
            // The destination register is read before the source.
            0x0A.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val src = readUByte(code, pos); pos++
                Pair(KBCInstruction.Move(dst, src), pos)
            }

            // ── Arithmetic - DOUBLE ─────────────────────────────────────
            0x0B.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.AddDouble(d, l, r) }
            0x0C.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.SubDouble(d, l, r) }
            0x0D.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.MulDouble(d, l, r) }
            0x0E.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.DivDouble(d, l, r) }

            // ── Arithmetic - INT ────────────────────────────────────────
            0x10.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.AddInt(d, l, r) }
            0x11.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.SubInt(d, l, r) }
            0x12.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.MulInt(d, l, r) }
            0x13.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.DivInt(d, l, r) }
            0x14.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.ModInt(d, l, r) }
            // Negation uses the two-register layout, destination then source.
            0x15.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.NegInt(d, s) }

            // ── Bitwise (INT only) ──────────────────────────────────────
            0x46.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.OrInt(d, l, r) }
            0x47.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.AndInt(d, l, r) }
            0x48.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.XorInt(d, l, r) }
            0x49.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.ShlInt(d, l, r) }
            0x4A.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.ShrInt(d, l, r) }
            0x4B.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.UshrInt(d, l, r) }

            // ── Arithmetic - LONG ───────────────────────────────────────
            0x16.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.AddLong(d, l, r) }
            0x17.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.SubLong(d, l, r) }
            0x18.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.MulLong(d, l, r) }
            0x19.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.DivLong(d, l, r) }
            0x1A.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.ModLong(d, l, r) }
            0x1B.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.NegLong(d, s) }

            // ── Arithmetic - FLOAT ──────────────────────────────────────
            0x1C.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.AddFloat(d, l, r) }
            0x1D.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.SubFloat(d, l, r) }
            0x1E.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.MulFloat(d, l, r) }
            0x1F.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.DivFloat(d, l, r) }

            // ── Comparison ──────────────────────────────────────────────
            0x20.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpEq(d, l, r) }
            0x21.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpNeq(d, l, r) }
            0x22.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpLt(d, l, r) }
            0x23.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpLte(d, l, r) }
            0x24.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpGt(d, l, r) }
            0x25.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpGte(d, l, r) }
            0x26.toByte() -> decodeThreeReg(code, pos) { d, l, r -> KBCInstruction.CmpRefEq(d, l, r) }
            // The null tests and Not take one source register and write the result to the
            // destination.
            0x27.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.IsNull(d, s) }
            0x28.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.IsNotNull(d, s) }
            0x29.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.Not(d, s) }

            // ── Control flow ────────────────────────────────────────────
            0x30.toByte() -> {
                val target = readInt(code, pos); pos += 4
                Pair(KBCInstruction.Jump(target), pos)
            }
            // Conditional jumps share the [op][reg:u8][target:i32] layout handled by decodeRegInt,
            // six bytes in total.
            0x31.toByte() -> decodeRegInt(code, pos) { r, t -> KBCInstruction.JumpIfTrue(r, t) }
            0x32.toByte() -> decodeRegInt(code, pos) { r, t -> KBCInstruction.JumpIfFalse(r, t) }
            0x33.toByte() -> decodeRegInt(code, pos) { r, t -> KBCInstruction.JumpIfNull(r, t) }
            0x34.toByte() -> decodeRegInt(code, pos) { r, t -> KBCInstruction.JumpIfNotNull(r, t) }
            // Return and Throw each carry only the register that holds the value.
            0x35.toByte() -> Pair(KBCInstruction.Return(readUByte(code, pos)), pos + 1)
            0x36.toByte() -> Pair(KBCInstruction.Throw(readUByte(code, pos)), pos + 1)
            // Layout is [37][handler:i32][exceptionType:u16], seven bytes in total.
            0x37.toByte() -> {
                val handlerPC = readInt(code, pos); pos += 4
                val exTypeIdx = readUShort(code, pos); pos += 2
                Pair(KBCInstruction.TryCatch(handlerPC, exTypeIdx), pos)
            }
            // EndTry has no operands, so the next instruction starts right after the opcode.
            0x38.toByte() -> Pair(KBCInstruction.EndTry, pos)

            // ── Object operations ───────────────────────────────────────
            0x40.toByte() -> decodeRegShort(code, pos) { r, s -> KBCInstruction.NewInstance(r, s) }
            // Read as destination register, object register, then field index.
            0x41.toByte() -> decodeRegRegShort(code, pos) { r1, r2, s -> KBCInstruction.GetField(r1, r2, s) }
            // The field index comes between the two registers here, which is why decodeRegRegShort
            // (register, register, short) cannot be reused.
            0x42.toByte() -> {
                val obj = readUByte(code, pos); pos++
                val fieldIdx = readUShort(code, pos); pos += 2
                val src = readUByte(code, pos); pos++
                Pair(KBCInstruction.SetField(obj, fieldIdx, src), pos)
            }
            // Variable length: [43][dst][obj][method:u16][argc:u8] followed by argc register
            // bytes. With argc = 2 the instruction spans 1+1+1+2+1+2 = 8 bytes.
            0x43.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val obj = readUByte(code, pos); pos++
                val methodIdx = readUShort(code, pos); pos += 2
                // argc ranges 0..255. A zero count yields an empty list and leaves pos unchanged.
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeVirtual(dst, obj, methodIdx, args), pos)
            }
            // Class index is read before method index, both unsigned 16-bit, then the same
            // argc-prefixed register list.
            0x44.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val classIdx = readUShort(code, pos); pos += 2
                val methodIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeStatic(dst, classIdx, methodIdx, args), pos)
            }
            // Shares the register, register, 16-bit index layout with GetField.
            0x45.toByte() -> decodeRegRegShort(code, pos) { r1, r2, s -> KBCInstruction.Instanceof(r1, r2, s) }

            // ── Functions ───────────────────────────────────────────────
            0x4C.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val fnIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.CallFunction(dst, fnIdx, args), pos)
            }
            // Same byte layout as 0x4C. Only the opcode separates the suspending call.
            0x4D.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val fnIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.CallFunctionSuspend(dst, fnIdx, args), pos)
            }
            // Each field entry is two unsigned bytes read by readOrdinalPairs, so pos advances by
            // twice the count. For example, fieldCount = 3 consumes six bytes of pairs.
            0x4E.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val typeIdx = readUShort(code, pos); pos += 2
                val fieldCount = readUByte(code, pos); pos++
                val fields = readOrdinalPairs(code, pos, fieldCount); pos += fieldCount * 2
                Pair(KBCInstruction.NewData(dst, typeIdx, fields), pos)
            }
            // Source register first, then a count of two-byte override pairs laid out like
            // NewData's fields.
            0x4F.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val src = readUByte(code, pos); pos++
                val overrideCount = readUByte(code, pos); pos++
                val overrides = readOrdinalPairs(code, pos, overrideCount); pos += overrideCount * 2
                Pair(KBCInstruction.CopyData(dst, src, overrides), pos)
            }
            // Captured registers follow the count byte, one byte each.
            0x53.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val fnIdx = readUShort(code, pos); pos += 2
                val captureCount = readUByte(code, pos); pos++
                val captures = readRegs(code, pos, captureCount); pos += captureCount
                Pair(KBCInstruction.MakeLambda(dst, fnIdx, captures), pos)
            }
            // The stdlib target is given by an unsigned 16-bit index, followed by an argc-prefixed
            // register list.
            0x54.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val fqNameIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeStdlib(dst, fqNameIdx, args), pos)
            }
            // 0x55 is listed before 0x50–0x52. Its layout is one register plus a 16-bit index.
            0x55.toByte() -> decodeRegShort(code, pos) { r, s -> KBCInstruction.ResolveViewModel(r, s) }
            // Capability calls carry a 16-bit id in place of a function index.
            0x50.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val capId = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeCapability(dst, capId, args), pos)
            }
            // The void variant has no destination byte, so the id is the first operand.
            0x51.toByte() -> {
                val capId = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeCapabilityVoid(capId, args), pos)
            }
            // Same layout as 0x50, distinguished only by opcode.
            0x52.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val capId = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.InvokeCapabilitySuspend(dst, capId, args), pos)
            }

            // ── Collections ─────────────────────────────────────────────
            0x60.toByte() -> Pair(KBCInstruction.ListNew(readUByte(code, pos)), pos + 1)
            // Element access and size use the shared register helpers, so each is two or three
            // operand bytes.
            0x61.toByte() -> decodeTwoReg(code, pos) { l, r -> KBCInstruction.ListAdd(l, r) }
            0x62.toByte() -> decodeThreeReg(code, pos) { d, l, i -> KBCInstruction.ListGet(d, l, i) }
            0x63.toByte() -> decodeTwoReg(code, pos) { d, l -> KBCInstruction.ListSize(d, l) }
            0x64.toByte() -> {
                // [0x64][listReg:u8][elemReg:u8][bodyEndPC:i32]
                val listReg    = readUByte(code, pos); pos++
                val elemReg    = readUByte(code, pos); pos++
                val bodyEndPC  = readInt(code, pos);   pos += 4
                Pair(KBCInstruction.ListForEach(listReg, elemReg, bodyEndPC), pos)
            }
            // MapNew takes only the destination register.
            0x68.toByte() -> Pair(KBCInstruction.MapNew(readUByte(code, pos)), pos + 1)
            // Operand order is map, key, value, while MapGet reads destination, map, key.
            0x69.toByte() -> decodeThreeReg(code, pos) { m, k, v -> KBCInstruction.MapPut(m, k, v) }
            0x6A.toByte() -> decodeThreeReg(code, pos) { d, m, k -> KBCInstruction.MapGet(d, m, k) }

            // ── Coroutines ──────────────────────────────────────────────
            0x70.toByte() -> {
                val contId = readInt(code, pos); pos += 4
                Pair(KBCInstruction.SuspendPoint(contId), pos)
            }
            0x71.toByte() -> Pair(KBCInstruction.ResumeValue(readUByte(code, pos)), pos + 1)
            0x72.toByte() -> Pair(KBCInstruction.ResumeException(readUByte(code, pos)), pos + 1)
            // The scope register comes after the argument list, so it can only be read once all
            // argc registers are consumed. With argc = 1 the fn index is at pos, argc at pos+2,
            // the argument at pos+3 and the scope at pos+4.
            0x73.toByte() -> {
                val fnIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                val scopeReg = readUByte(code, pos); pos++
                Pair(KBCInstruction.Launch(fnIdx, args, scopeReg), pos)
            }
            // Same as Launch with a leading destination register.
            0x74.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val fnIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                val scopeReg = readUByte(code, pos); pos++
                Pair(KBCInstruction.Async(dst, fnIdx, args, scopeReg), pos)
            }
            // Reads at fixed offsets rather than advancing pos, three bytes in total.
            0x75.toByte() -> {
                val d = readUByte(code, pos)
                val df = readUByte(code, pos + 1)
                Pair(KBCInstruction.Await(d, df), pos + 2)
            }
            // The dispatcher capability id comes first, then function index and arguments, with no
            // destination register.
            0x76.toByte() -> {
                val dispatcherCapId = readUShort(code, pos); pos += 2
                val fnIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.WithContext(dispatcherCapId, fnIdx, args), pos)
            }
            0x77.toByte() -> decodeTwoReg(code, pos) { f, v -> KBCInstruction.FlowEmit(f, v) }
            0x78.toByte() -> decodeRegShort(code, pos) { r, s -> KBCInstruction.FlowCollect(r, s) }
            // Three single-byte operands, four bytes in total.
            0x79.toByte() -> {
                val d = readUByte(code, pos); pos++
                val f = readUByte(code, pos); pos++
                val i = readUByte(code, pos); pos++
                Pair(KBCInstruction.CollectAsState(d, f, i), pos)
            }

            // ── Compose ─────────────────────────────────────────────────
            0x80.toByte() -> {
                val composableIdx = readUShort(code, pos); pos += 2
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.ComposeCall(composableIdx, args), pos)
            }
            // The keys are registers read with the same count-prefixed pattern as call arguments.
            0x81.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val calcFnIdx = readUShort(code, pos); pos += 2
                val keyc = readUByte(code, pos); pos++
                val keys = readRegs(code, pos, keyc); pos += keyc
                Pair(KBCInstruction.ComposeRemember(dst, calcFnIdx, keys), pos)
            }
            // Two register bytes at fixed offsets, three bytes in total.
            0x82.toByte() -> {
                val d = readUByte(code, pos)
                val i = readUByte(code, pos + 1)
                Pair(KBCInstruction.ComposeState(d, i), pos + 2)
            }
            // The register byte and the 16-bit index at pos + 1 match the decodeRegShort layout,
            // four bytes in total.
            0x83.toByte() -> {
                val d = readUByte(code, pos)
                val s = readUShort(code, pos + 1)
                Pair(KBCInstruction.ComposeDerived(d, s), pos + 3)
            }
            // The three effect opcodes 0x84–0x86 share this layout: effect function index, key
            // count, key registers.
            0x84.toByte() -> {
                val effectFnIdx = readUShort(code, pos); pos += 2
                val keyc = readUByte(code, pos); pos++
                val keys = readRegs(code, pos, keyc); pos += keyc
                Pair(KBCInstruction.ComposeSideEffect(effectFnIdx, keys), pos)
            }
            0x85.toByte() -> {
                val effectFnIdx = readUShort(code, pos); pos += 2
                val keyc = readUByte(code, pos); pos++
                val keys = readRegs(code, pos, keyc); pos += keyc
                Pair(KBCInstruction.ComposeLaunchedEffect(effectFnIdx, keys), pos)
            }
            0x86.toByte() -> {
                val effectFnIdx = readUShort(code, pos); pos += 2
                val keyc = readUByte(code, pos); pos++
                val keys = readRegs(code, pos, keyc); pos += keyc
                Pair(KBCInstruction.ComposeDisposableEffect(effectFnIdx, keys), pos)
            }
            // Both 0x87 and 0x88 use one register plus a 16-bit index.
            0x87.toByte() -> decodeRegShort(code, pos) { d, s -> KBCInstruction.ComposeAmbientRead(d, s) }
            0x88.toByte() -> decodeRegShort(code, pos) { r, s -> KBCInstruction.ComposeKey(r, s) }

            // ── Strings ─────────────────────────────────────────────────
            0x90.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val argc = readUByte(code, pos); pos++
                val args = readRegs(code, pos, argc); pos += argc
                Pair(KBCInstruction.StringConcat(dst, args), pos)
            }
            0x91.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.StringLength(d, s) }
            // start and end are read as single unsigned bytes like the registers, so each is in
            // 0..255. Five bytes in total.
            0x92.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val src = readUByte(code, pos); pos++
                val start = readUByte(code, pos); pos++
                val end = readUByte(code, pos); pos++
                Pair(KBCInstruction.StringSubstr(dst, src, start, end), pos)
            }
            // Same two-register layout as the other conversions.
            0x93.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.IntToString(d, s) }

            // ── Types ───────────────────────────────────────────────────
            0xA0.toByte() -> {
                val d = readUByte(code, pos); val s = readUByte(code, pos + 1)
                val t = readUShort(code, pos + 2)
                Pair(KBCInstruction.Cast(d, s, t), pos + 4)
            }
            0xA1.toByte() -> {
                val d = readUByte(code, pos); val s = readUByte(code, pos + 1)
                val t = readUShort(code, pos + 2)
                Pair(KBCInstruction.SafeCast(d, s, t), pos + 4)
            }

            // ── Boxing ──────────────────────────────────────────────────
            0xA2.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.UnboxInt(d, s) }
            0xA3.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.BoxInt(d, s) }
            0xA4.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.UnboxLong(d, s) }
            0xA5.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.BoxLong(d, s) }
            0xA6.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.UnboxFloat(d, s) }
            0xA7.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.BoxFloat(d, s) }
            0xA8.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.UnboxDouble(d, s) }
            0xA9.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.BoxDouble(d, s) }
            0xAA.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.UnboxBoolean(d, s) }
            0xAB.toByte() -> decodeTwoReg(code, pos) { d, s -> KBCInstruction.BoxBoolean(d, s) }

            // ── Debug ───────────────────────────────────────────────────
            0xF0.toByte() -> Pair(KBCInstruction.DebugPrint(readUByte(code, pos)), pos + 1)
            // Breakpoint has no operands.
            0xF1.toByte() -> Pair(KBCInstruction.Breakpoint, pos)

            // ── JVM Interop ─────────────────────────────────────────────
            0xB0.toByte() -> {
                val adapterId = readUShort(code, pos).toShort(); pos += 2
                val paramCount = readUByte(code, pos); pos++
                val params = mutableListOf<Pair<Int, ByteArray>>()
                // Each parameter is an index byte followed by an encoded value whose length is the
                // second result of KBCValue.decode.
                for (i in 0 until paramCount) {
                    val paramIdx = readUByte(code, pos); pos++
                    val (_, consumed) = KBCValue.decode(code, pos)
                    val valueBytes = ByteArray(consumed)
                    // Copies the raw encoded bytes from pos up to pos + consumed, so the
                    // instruction keeps undecoded value bytes.
                    code.copyInto(valueBytes, 0, pos, pos + consumed)
                    params.add(paramIdx to valueBytes)
                    pos += consumed
                }
                Pair(KBCInstruction.ComposableCall(adapterId, params), pos)
            }
            // Same parameter loop as 0xB0, preceded by a destination register.
            0xB1.toByte() -> {
                val dst = readUByte(code, pos); pos++
                val adapterId = readUShort(code, pos).toShort(); pos += 2
                val paramCount = readUByte(code, pos); pos++
                val params = mutableListOf<Pair<Int, ByteArray>>()
                for (i in 0 until paramCount) {
                    val paramIdx = readUByte(code, pos); pos++
                    val (_, consumed) = KBCValue.decode(code, pos)
                    val valueBytes = ByteArray(consumed)
                    code.copyInto(valueBytes, 0, pos, pos + consumed)
                    params.add(paramIdx to valueBytes)
                    pos += consumed
                }
                Pair(KBCInstruction.ConstructJvm(dst, adapterId, params), pos)
            }

            else -> throw IllegalArgumentException("Unknown KBC opcode: 0x${op.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0')} at offset $offset")
        }
    }

    /**
     * Expects an opcode at index 0 and instructions packed back to back. An empty array gives an
     * empty list, and any decode exception propagates with no partial result. Each entry pairs an
     * instruction with its start offset, unlike decode's next offset.
     */
    fun decodeAll(code: ByteArray): List<Pair<KBCInstruction, Int>> {
        val result = mutableListOf<Pair<KBCInstruction, Int>>()
        var offset = 0
        while (offset < code.size) {
            val startOffset = offset
            val (inst, nextOffset) = decode(code, offset)
            result.add(inst to startOffset)
            // decode always consumes at least the opcode byte, so offset grows on every pass and
            // the loop ends.
            offset = nextOffset
        }
        return result
    }

    /**
     * Reads count consecutive unsigned bytes starting at offset. A zero count returns an empty
     * list without touching the array.
     */
    private fun readRegs(code: ByteArray, offset: Int, count: Int): List<Int> {
        return (0 until count).map { readUByte(code, offset + it) }
    }

    /** Big-endian readers; the unsigned byte and short come back as Int. */
    private fun readUByte(b: ByteArray, o: Int): Int = b[o].toInt() and 0xFF

    /**
     * High byte first: bytes 01 02 give 258. The result is always 0..65535.
     */
    private fun readUShort(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    /**
     * Each byte is masked before shifting, and the top byte carries the sign. Bytes FF FF FF FE
     * give -2.
     */
    private fun readInt(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or
        ((b[o + 1].toInt() and 0xFF) shl 16) or
        ((b[o + 2].toInt() and 0xFF) shl 8) or
        (b[o + 3].toInt() and 0xFF)

    /**
     * The low half is masked with 0xFFFFFFFFL. Without it, a low word with its top bit set would
     * sign-extend and overwrite the high 32 bits with ones.
     */
    private fun readLong(b: ByteArray, o: Int): Long =
        (readInt(b, o).toLong() shl 32) or (readInt(b, o + 4).toLong() and 0xFFFFFFFFL)

    /**
     * Pair i occupies bytes offset+2i and offset+2i+1, each read as an unsigned byte.
     */
    private fun readOrdinalPairs(code: ByteArray, offset: Int, count: Int): List<Pair<Int, Int>> {
        return (0 until count).map { i ->
            val base = offset + i * 2
            Pair(readUByte(code, base), readUByte(code, base + 1))
        }
    }

    /**
     * Reads two consecutive unsigned bytes and returns the offset two past pos.
     */
    private fun decodeTwoReg(code: ByteArray, pos: Int, factory: (Int, Int) -> KBCInstruction): Pair<KBCInstruction, Int> {
        val r1 = readUByte(code, pos); val r2 = readUByte(code, pos + 1)
        return Pair(factory(r1, r2), pos + 2)
    }

    /**
     * Reads three consecutive register bytes and returns pos + 3.
     */
    private fun decodeThreeReg(code: ByteArray, pos: Int, factory: (Int, Int, Int) -> KBCInstruction): Pair<KBCInstruction, Int> {
        val r1 = readUByte(code, pos); val r2 = readUByte(code, pos + 1); val r3 = readUByte(code, pos + 2)
        return Pair(factory(r1, r2, r3), pos + 3)
    }

    /**
     * Register at pos, unsigned short at pos+1 and pos+2, returning pos + 3.
     */
    private fun decodeRegShort(code: ByteArray, pos: Int, factory: (Int, Int) -> KBCInstruction): Pair<KBCInstruction, Int> {
        val r = readUByte(code, pos); val s = readUShort(code, pos + 1)
        return Pair(factory(r, s), pos + 3)
    }

    /**
     * Two registers then an unsigned short, returning pos + 4.
     */
    private fun decodeRegRegShort(code: ByteArray, pos: Int, factory: (Int, Int, Int) -> KBCInstruction): Pair<KBCInstruction, Int> {
        val r1 = readUByte(code, pos); val r2 = readUByte(code, pos + 1); val s = readUShort(code, pos + 2)
        return Pair(factory(r1, r2, s), pos + 4)
    }

    /**
     * Register byte then a signed 32-bit value, returning pos + 5.
     */
    private fun decodeRegInt(code: ByteArray, pos: Int, factory: (Int, Int) -> KBCInstruction): Pair<KBCInstruction, Int> {
        val r = readUByte(code, pos); val v = readInt(code, pos + 1)
        return Pair(factory(r, v), pos + 5)
    }
}
