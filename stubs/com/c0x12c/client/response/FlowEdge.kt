// Stand-in for the client library's FlowEdge, which no registry serves: a call link between two callables.
package com.c0x12c.client.response

data class FlowEdge(
    val id: String,
    val from: String,
    val to: String,
    val type: String,
    val label: String,
    val confidence: String,
    val line: Int,
)
