/*
 * A mutable holder of flow nodes and edges, with each list paired with a set of ids.
 */
package app.index

import com.c0x12c.client.response.FlowEdge
import com.c0x12c.client.response.FlowNode

class FlowSnapshot(
    val nodeIds: MutableSet<String>,
    val nodes: MutableList<FlowNode>,
    val edgeIds: MutableSet<String>,
    val edges: MutableList<FlowEdge>,
)
