// Stand-in for the client library's FlowNode, which no registry serves: a callable in a call flow.
package com.c0x12c.client.response

data class FlowNode(
    val id: String,
    val name: String,
    val owner: String,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val detail: String,
)
