package dev.lanmerel.bytecode

import java.util.Arrays

/**
 * A function inside a KBC module
 *
 * @property index Index of the function in the function pool
 * @property name Symbolic name for debugging
 * @property localCount Size of the locals frame
 * @property parameterCount Number of the function's parameters
 * @property isSuspendable Whether the function is a suspend function
 * @property isComposable Whether the function is a @Composable (UI) function
 * @property code The function's bytecode
 * @property exceptionHandlers Table of exception handlers
 * @property continuationTable Table of resume points for suspend functions
 * @property debugLineNumbers Line numbers per PC (optional, for debugging)
 */
public class KBCFunction(
    val index: Int,
    val name: String,
    val localCount: Int,
    val parameterCount: Int,
    val isSuspendable: Boolean,
    val isComposable: Boolean,
    val code: ByteArray,
    val exceptionHandlers: List<KBCExceptionHandler>,
    val continuationTable: List<KBCContinuationEntry> = emptyList(),
    val debugLineNumbers: IntArray? = null
) {
    /**
     * Written by hand because the arrays code and debugLineNumbers must be compared by content,
     * not by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KBCFunction) return false

        // The two lists hold data classes, so == compares them element by element.
        return index == other.index &&
                name == other.name &&
                localCount == other.localCount &&
                parameterCount == other.parameterCount &&
                isSuspendable == other.isSuspendable &&
                isComposable == other.isComposable &&
                code.contentEquals(other.code) &&
                exceptionHandlers == other.exceptionHandlers &&
                continuationTable == other.continuationTable &&
                debugLineNumbers.contentEquals(other.debugLineNumbers)
    }

    /**
     * Must stay consistent with equals. Arrays hash by content, so equal functions give equal
     * hashes. A null debugLineNumbers adds 0.
     */
    override fun hashCode(): Int {
        var result = index
        result = 31 * result + name.hashCode()
        result = 31 * result + localCount
        result = 31 * result + parameterCount
        result = 31 * result + isSuspendable.hashCode()
        result = 31 * result + isComposable.hashCode()
        result = 31 * result + code.contentHashCode()
        result = 31 * result + exceptionHandlers.hashCode()
        result = 31 * result + continuationTable.hashCode()
        result = 31 * result + (debugLineNumbers?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Reports the sizes of code and the tables rather than their contents.
     */
    override fun toString(): String {
        return "KBCFunction(index=$index, name='$name', localCount=$localCount, " +
                "parameterCount=$parameterCount, isSuspendable=$isSuspendable, " +
                "isComposable=$isComposable, codeSize=${code.size}, " +
                "handlers=${exceptionHandlers.size}, continuations=${continuationTable.size})"
    }

    // Content comparison that accepts null arrays
    private fun IntArray?.contentEquals(other: IntArray?): Boolean {
        // Two nulls count as equal. A null and an empty array do not.
        return if (this === other) true
        else if (this != null && other != null) Arrays.equals(this, other)
        else false
    }
}
