/*
 * Hands out register numbers in increasing order after the parameter registers, optionally binding
 * each to a unique name; totalRegisters counts those used so far.
 */
package dev.lanmerel.bytecode

class RegisterAllocator(val parameterCount: Int) {
    /**
     * Parameters occupy registers 0 until parameterCount, so with 2 parameters the first alloc
     * returns 2.
     */
    private var nextReg = parameterCount
    private val names = mutableMapOf<String, RegisterAlias>()

    fun alloc(): Int {
        return nextReg++
    }

    val totalRegisters: Int get() = nextReg

    fun allocNamed(name: String): RegisterAlias {
        require(name !in names) { "Register name '$name' is already allocated" }
        val reg = RegisterAlias(alloc())
        names[name] = reg
        return reg
    }

    fun named(name: String): RegisterAlias =
        names[name] ?: throw NoSuchElementException("No register named '$name'")

    fun namedRegisters(): Map<String, RegisterAlias> = names.toMap()
}
