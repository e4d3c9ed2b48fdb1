package dev.lanmerel.example

import dev.lanmerel.bytecode.*
import dev.lanmerel.bytecode.KBCInstruction.*
import dev.lanmerel.runtime.compose.*

/** Emits one small composable function the way a compiler back end would, then reads it back. */
fun main() {
    // Registers (r0 holds the one parameter) and the string pool.
    val registers = RegisterAllocator(parameterCount = 1)
    val count = registers.allocNamed("count")
    val total = registers.allocNamed("total")
    val strings = StringPool()
    val greeting = strings.intern("Hello, Lanmerel")

    // Padding, a rounded background and a click handler, encoded into the modifier table.
    val modifier = KBCModifierDescriptor()
        .then(KBCModifierOp.PaddingAll(16))
        .then(KBCModifierOp.Background("#FFEEDD", KBCShape.RoundedCorner(8)))
        .then(KBCModifierOp.Clickable(onClickFnIdx = 1))
    val modifierTable = listOf(KBCModifierCodec.encode(modifier))

    // count = 2; total = r0 + count; Text(greeting, bodyMedium, modifier 0); return total
    fun param(value: KBCValue) = KBCCodeBuffer().also(value::encode).toByteArray()
    val code = KBCCodeBuffer()
        .write(LoadInt(count.index, 2))
        .write(AddInt(total.index, 0, count.index))
        .write(LoadString(registers.alloc(), greeting))
        .write(ComposableCall(adapterId = 1, params = listOf(
            0 to param(KBCValue.StringLiteral(greeting)),
            1 to param(KBCValue.TextStyleTokenId(KBCTextStyleToken.BODY_MEDIUM)),
            2 to param(KBCValue.ModifierRef(0)),
        )))
        .write(Return(total.index))
        .toByteArray()

    val function = KBCFunction(
        index = 0, name = "Greeting", localCount = registers.totalRegisters, parameterCount = 1,
        isSuspendable = false, isComposable = true, code = code, exceptionHandlers = emptyList(),
    )
    val bundle = LanmerelBundle(
        id = "example", version = 1, minRuntimeVersion = LanmerelVersion.CURRENT_RUNTIME_VERSION,
        stringPool = strings.toList(), typePool = emptyList(),
        capabilityManifest = CapabilityManifest(listOf(ManifestEntry(1, "ui.text"))),
        functions = listOf(function), composables = emptyList(), viewModels = emptyList(),
        entryPoints = mapOf("Greeting" to 0), signature = ByteArray(0), modifierTable = modifierTable,
    )

    // Disassemble the function and decode the modifier table, as a runtime would.
    println("${function.name}: ${function.code.size} bytes, registers ${registers.namedRegisters()}")
    for ((instruction, offset) in KBCInstructionDecoder.decodeAll(function.code)) {
        val shown = if (instruction is ComposableCall) "adapter ${instruction.adapterId}" else instruction
        println("  %04d  %-15s %s".format(offset, KBCOpcodeInfo.nameOf(instruction.opcode), shown))
        if (instruction is ComposableCall) for ((index, bytes) in instruction.params) {
            println("          param $index = ${KBCValue.decode(bytes, 0).first}")
        }
    }
    KBCModifierCodec.decodeAll(bundle.modifierTable).forEachIndexed { i, m -> println("modifier $i: ${m.ops}") }
    println(bundle)
}
