package dev.lanmerel.bytecode

/**
 * String pool for interning.
 */
class StringPool {
    private val strings = mutableListOf<String>()
    private val index = mutableMapOf<String, Int>()

    /**
     * Intern a string and return its index.
     */
    fun intern(string: String): Int {
        return index.getOrPut(string) {
            // Checked only for new strings, so already interned ones still resolve when the pool
            // is full.
            if (strings.size >= MAX_POOL_SIZE) {
                throw IllegalStateException("StringPool exceeded maximum capacity of $MAX_POOL_SIZE entries")
            }
            val idx = strings.size
            strings.add(string)
            idx
        }
    }

    /**
     * Get a string by index.
     */
    fun get(poolIndex: Int): String = strings[poolIndex]

    /**
     * Get the size of the pool.
     */
    val size: Int get() = strings.size
    
    /**
     * Get all strings as a list.
     */
    fun toList(): List<String> = strings.toList()
    
    companion object {
        /**
         * Maximum allowed size for the string pool.
         */
        const val MAX_POOL_SIZE: Int = 65535
        
        fun fromList(strings: List<String>): StringPool {
            val pool = StringPool()
            strings.forEach { str ->
                pool.strings.add(str)
                // With duplicates in the list, the later position wins, so intern returns that
                // index; fromList never checks MAX_POOL_SIZE.
                pool.index[str] = pool.strings.size - 1
            }
            return pool
        }
    }
}
