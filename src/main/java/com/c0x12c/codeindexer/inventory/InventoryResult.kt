package com.c0x12c.codeindexer.inventory

/** The listed source files; [isPartial] when a limit cut the list short. */
data class InventoryResult(
    val entries: List<InventoryEntry>,
    val isPartial: Boolean,
)
