package com.c0x12c.codeindexer.model

/** A stored or parsed type reference of the file at [path]. */
data class TypeRefRow(
    val path: String,
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)
