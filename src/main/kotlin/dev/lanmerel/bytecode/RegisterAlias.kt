package dev.lanmerel.bytecode

/**
 * A register handed out under a name by [RegisterAllocator]; [index] is the register number.
 */
data class RegisterAlias(val index: Int)
