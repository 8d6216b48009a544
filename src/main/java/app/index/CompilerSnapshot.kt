package app.index

import com.c0x12c.codeindexer.compiler.CompilerVerdict
import com.c0x12c.codeindexer.resolve.CallResolver

/** An outside compiler's call targets, by call key `<path>:<line>:<name>`. */
class CompilerSnapshot internal constructor(private val targets: Map<String, String>) {
    /** The compiler's target for [call], or null when it gives none. */
    fun verdict(call: CallResolver.Call): CompilerVerdict? =
        targets["${call.path}:${call.line}:${call.name}"]?.let(CompilerVerdict::Target)

    companion object {
        private val NONE = CompilerSnapshot(emptyMap())

        /** The snapshot without verdicts, always the same one. */
        fun none(): CompilerSnapshot = NONE
    }
}
