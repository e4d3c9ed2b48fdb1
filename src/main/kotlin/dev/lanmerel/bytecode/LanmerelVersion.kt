package dev.lanmerel.bytecode

/**
 * Runtime version constants for Lanmerel bytecode compatibility.
 *
 * Semantics:
 *   CURRENT_RUNTIME_VERSION — the runtime's own version
 *   MIN_SUPPORTED_FORMAT    — oldest KTX file format version supported
 *   KTX_FORMAT_VERSION      — the current KTX format version
 */
object LanmerelVersion {
    /**
     * The runtime's own version.
     */
    const val CURRENT_RUNTIME_VERSION: Int = 1

    /**
     * Minimum KTX format version supported.
     */
    const val MIN_SUPPORTED_FORMAT: Short = 1

    /**
     * The current KTX format version.
     */
    const val KTX_FORMAT_VERSION: Short = 2
}
