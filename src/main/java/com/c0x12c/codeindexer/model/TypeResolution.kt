package com.c0x12c.codeindexer.model

import com.c0x12c.client.response.TypeLink

/** Resolved type [links], and the references left [unresolved], also counted by path. */
class TypeResolution(
    val links: List<TypeLink>,
    val unresolved: Int,
    val unresolvedByPath: Map<String, Int>,
)
