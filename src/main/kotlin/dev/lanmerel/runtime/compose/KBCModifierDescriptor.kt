/*
 * An ordered list of modifier ops; then returns a new copy with one op appended.
 */
package dev.lanmerel.runtime.compose

data class KBCModifierDescriptor(
    val ops: List<KBCModifierOp> = emptyList(),
) {
    fun then(op: KBCModifierOp): KBCModifierDescriptor = copy(ops = ops + op)
}
