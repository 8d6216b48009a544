// Stand-in for the client library's TypeLink, which no registry serves: a type reference from a file
// and line to the file (and symbol) that declares the type.
package com.c0x12c.client.response

data class TypeLink(
    val from: String,
    val line: Int,
    val name: String,
    val kind: String,
    val to: String,
    val toId: String?,
    val confidence: String,
)
