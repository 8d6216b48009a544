// Stand-in for the source parser library's ParsedSource, which no registry serves: one parsed file
// with its declarations, calls and type references.
package com.c0x12c.sourceparser.parse

class ParsedSource(
    val path: String,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall> = emptyList(),
    val typeRefs: List<ParsedTypeRef> = emptyList(),
)

/** A call made by the callable [callerId]; [arguments] is their count. */
data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: Int,
    val line: Int,
    val constructs: Boolean,
    val family: String,
)

/** A type named in a file: an import, a supertype, an annotation and the like. */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)
