package com.c0x12c.codeindexer.inventory

import com.c0x12c.sourceparser.Language
import java.nio.file.Path

/** A source file of a project: [path] relative to the project root, with '/' separators. */
data class InventoryEntry(
    val path: String,
    val absolutePath: Path,
    val language: Language,
    val size: Long,
    val modifiedAtEpochMs: Long,
)
