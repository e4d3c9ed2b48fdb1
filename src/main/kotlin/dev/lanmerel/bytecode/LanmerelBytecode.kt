package dev.lanmerel.bytecode

/** Version of this bytecode module. */
const val MODULE_VERSION = "0.1.0-alpha01"
