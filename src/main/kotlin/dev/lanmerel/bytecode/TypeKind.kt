package dev.lanmerel.bytecode

import kotlinx.serialization.Serializable

/**
 * Type kind for distinguishing type definitions.
 */
@Serializable
enum class TypeKind {
    /** Regular class */
    CLASS,
    
    /** Interface */
    INTERFACE,
    
    /** Enum class */
    ENUM,
    
    /** Object declaration (singleton) */
    OBJECT,
    
    /** Data class */
    DATA_CLASS,
    
    /** Sealed class */
    SEALED_CLASS
}
