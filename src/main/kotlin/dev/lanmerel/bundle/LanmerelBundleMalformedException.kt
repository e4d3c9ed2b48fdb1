package dev.lanmerel.bundle

/**
 * Bundle bytes that cannot be decoded. Unchecked, and not an IOException, so decoders that wrap
 * IOExceptions pass it through unchanged.
 */
class LanmerelBundleMalformedException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
