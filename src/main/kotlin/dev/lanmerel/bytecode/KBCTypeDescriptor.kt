package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Serialization fills in the defaults when encoded data omits the field lists or supertype index.
 */
@Serializable
data class KBCTypeDescriptor(
    val name: String,
    val kind: TypeKind,
    val fieldNames: List<String> = emptyList(),
    val fieldTypeIndices: List<Int> = emptyList(),  // index into the type table
    val superTypeIndex: Int = -1                     // -1: no supertype
)
