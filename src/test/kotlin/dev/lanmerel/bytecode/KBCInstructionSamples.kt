/*
 * Holds one instance of every instruction, shared by the decoder round-trip test and the opcode
 * width test. Operands are non-zero and lists hold two or more entries, so a field that is dropped
 * or swapped changes the bytes or the decoded result. Several operands are chosen to lie outside
 * small or signed ranges.
 */
package dev.lanmerel.bytecode

import dev.lanmerel.bytecode.KBCInstruction.*

/** One instruction of every opcode, each with non-zero operands and lists of two or more. */
internal object KBCInstructionSamples {
    // 200 lies above 127, so register lists are also tested with a value outside the signed byte
    // range.
    private val regs = listOf(3, 200)

    // Encodes one KBCValue into a fresh buffer and returns only its bytes. These become the
    // pre-encoded parameter payloads.
    private fun value(v: KBCValue): ByteArray = KBCCodeBuffer().also { v.encode(it) }.toByteArray()

    // Index and encoded-value pairs that ComposableCall and ConstructJvm carry. One of the values,
    // a ClosureRef, has its own captured-register array.
    private val params = listOf(
        1 to value(KBCValue.StringLiteral(7)),
        4 to value(KBCValue.ClosureRef(9, intArrayOf(1, 2))),
    )

    // Values such as 300, 513, 600 and 70000 need more than one byte, or more than two bytes, and
    // Long.MIN_VALUE + 3 and -0.0f test the sign bits. A short of 0xB00 has a non-zero high byte,
    // and (-2).toShort() is negative.
    val all: List<KBCInstruction> = listOf(
        Nop, LoadInt(1, -5), LoadLong(2, Long.MIN_VALUE + 3), LoadFloat(3, -0.0f), LoadDouble(4, 2.5),
        LoadBoolTrue(5), LoadBoolFalse(6), LoadNull(7), LoadString(8, 300), LoadUnit(9), Move(10, 11),
        AddDouble(1, 2, 3), SubDouble(1, 2, 3), MulDouble(1, 2, 3), DivDouble(1, 2, 3),
        AddInt(1, 2, 3), SubInt(1, 2, 3), MulInt(1, 2, 3), DivInt(1, 2, 3), ModInt(1, 2, 3), NegInt(1, 2),
        AddLong(1, 2, 3), SubLong(1, 2, 3), MulLong(1, 2, 3), DivLong(1, 2, 3), ModLong(1, 2, 3), NegLong(1, 2),
        AddFloat(1, 2, 3), SubFloat(1, 2, 3), MulFloat(1, 2, 3), DivFloat(1, 2, 3),
        CmpEq(1, 2, 3), CmpNeq(1, 2, 3), CmpLt(1, 2, 3), CmpLte(1, 2, 3), CmpGt(1, 2, 3), CmpGte(1, 2, 3),
        CmpRefEq(1, 2, 3), IsNull(1, 2), IsNotNull(1, 2), Not(1, 2),
        Jump(70000), JumpIfTrue(1, 12), JumpIfFalse(2, 13), JumpIfNull(3, 14), JumpIfNotNull(4, 15),
        Return(250), Throw(6), TryCatch(40, 513), EndTry,
        NewInstance(1, 600), GetField(1, 2, 3), SetField(1, 2, 3), InvokeVirtual(1, 2, 258, regs),
        InvokeStatic(1, 2, 3, regs), Instanceof(1, 2, 3), OrInt(1, 2, 3), AndInt(1, 2, 3), XorInt(1, 2, 3),
        ShlInt(1, 2, 3), ShrInt(1, 2, 3), UshrInt(1, 2, 3),
        CallFunction(1, 2, regs), CallFunctionSuspend(1, 2, regs),
        NewData(1, 2, listOf(0 to 4, 1 to 5)), CopyData(1, 2, listOf(3 to 4, 5 to 6)),
        InvokeCapability(1, 2, regs), InvokeCapabilityVoid(2, regs), InvokeCapabilitySuspend(1, 2, regs),
        MakeLambda(1, 2, regs), InvokeStdlib(1, 2, regs), ResolveViewModel(1, 2),
        ListNew(1), ListAdd(1, 2), ListGet(1, 2, 3), ListSize(1, 2), ListForEach(1, 2, 99),
        MapNew(1), MapPut(1, 2, 3), MapGet(1, 2, 3),
        SuspendPoint(77), ResumeValue(1), ResumeException(2), Launch(2, regs, 9), Async(1, 2, regs, 9),
        Await(1, 2), WithContext(5, 2, regs), FlowEmit(1, 2), FlowCollect(1, 2), CollectAsState(1, 2, 3),
        ComposeCall(2, regs), ComposeRemember(1, 2, regs), ComposeState(1, 2), ComposeDerived(1, 2),
        ComposeSideEffect(2, regs), ComposeLaunchedEffect(2, regs), ComposeDisposableEffect(2, regs),
        ComposeAmbientRead(1, 2), ComposeKey(1, 2),
        StringConcat(1, regs), StringLength(1, 2), StringSubstr(1, 2, 3, 4), IntToString(1, 2),
        Cast(1, 2, 3), SafeCast(1, 2, 3), UnboxInt(1, 2), BoxInt(1, 2), UnboxLong(1, 2), BoxLong(1, 2),
        UnboxFloat(1, 2), BoxFloat(1, 2), UnboxDouble(1, 2), BoxDouble(1, 2), UnboxBoolean(1, 2), BoxBoolean(1, 2),
        ComposableCall(0xB00.toShort(), params), ConstructJvm(1, (-2).toShort(), params),
        DebugPrint(1), Breakpoint,
    )
}
