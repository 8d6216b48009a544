package com.c0x12c.codeindexer.resolve

import app.index.CompilerSnapshot
import app.index.TypeRefIndex
import com.c0x12c.client.response.FlowEdge
import com.c0x12c.codeindexer.compiler.CompilerVerdict
import java.util.Locale

/** Links calls to the callables they call or construct. */
object CallResolver {
    /** A callable a call may target; [language] is its normalized family. */
    data class Callable(
        val id: String,
        val name: String,
        val owner: String,
        val kind: String,
        val language: String,
        val path: String,
    )

    /** A call made by the callable [callerId] in the file at [path]; [arguments] is their count. */
    data class Call(
        val callerId: String,
        val name: String,
        val receiver: String?,
        val receiverType: String?,
        val arguments: Int,
        val line: Int,
        val constructs: Boolean,
        val family: String,
        val path: String,
    )

    /** The resolved [edges], and the calls left [unresolved], also counted by path. */
    class Result(val edges: List<FlowEdge>, val unresolved: Int, val unresolvedByPath: Map<String, Int>)

    /**
     * Links each call to the callable the [compiler] names, else to the callables of its family
     * that it names (through its file's import aliases in [typeRefs]): the constructors owned by
     * the name for a constructing call, the callables of that name, in any case, for another, those
     * owned by its receiver type first.
     */
    fun resolve(
        callables: List<Callable>,
        calls: List<Call>,
        compiler: CompilerSnapshot,
        typeRefs: TypeRefIndex,
    ): Result {
        val byId = callables.associateBy { it.id }
        val byName = callables.groupBy { it.name.lowercase(Locale.ROOT) }
        val constructorsByOwner = callables.filter { it.kind == "constructor" }.groupBy { it.owner }
        val edges = ArrayList<FlowEdge>()
        val unresolvedByPath = HashMap<String, Int>()
        for (call in calls) {
            val target = (compiler.verdict(call) as? CompilerVerdict.Target)?.let { byId[it.id] }
            if (target != null) {
                edges += edge(call, target, "compiler")
                continue
            }
            val name = typeRefs.unalias(call.path, call.name)
            val receiverType = call.receiverType?.let { typeRefs.unalias(call.path, it) }
            val named = if (call.constructs) constructorsByOwner[name] else byName[name.lowercase(Locale.ROOT)]
            val matches = named.orEmpty().filter { it.language == call.family }
            val candidates = matches.filter { it.owner == receiverType }.ifEmpty { matches }
            when (candidates.size) {
                0 -> unresolvedByPath.merge(call.path, 1, Int::plus)
                1 -> edges += edge(call, candidates.single(), "name")
                else -> candidates.mapTo(edges) { edge(call, it, "ambiguous") }
            }
        }
        return Result(edges, unresolvedByPath.values.sum(), unresolvedByPath)
    }

    private fun edge(call: Call, target: Callable, confidence: String) = FlowEdge(
        "${call.callerId}>${target.id}:${call.line}",
        call.callerId,
        target.id,
        if (call.constructs) "constructs" else "calls",
        call.name,
        confidence,
        call.line,
    )
}
