// Stand-in for the source parser library's ParsedSymbol, which no registry serves: one declaration
// of a parsed file.
package com.c0x12c.sourceparser.parse

data class ParsedSymbol(
    val id: String,
    val name: String,
    val owner: String,
    val path: String,
    val kind: String,
    val language: String,
    val callable: Boolean,
    val startLine: Int,
    val endLine: Int,
    val parameters: List<String> = emptyList(),
    val blocks: List<String> = emptyList(),
)
