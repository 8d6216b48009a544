package com.c0x12c.codeindexer.model

/** A declared symbol with the path of its file; [language] is the normalized family. */
data class Declaration(
    val id: String,
    val name: String,
    val owner: String,
    val path: String,
    val callable: Boolean,
    val language: String,
    val kind: String,
)
