package com.c0x12c.codeindexer.compiler

/** What an outside compiler says a call resolves to. */
sealed interface CompilerVerdict {
    /** The call targets the callable [id]. */
    data class Target(val id: String) : CompilerVerdict
}
