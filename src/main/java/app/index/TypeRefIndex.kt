package app.index

import com.c0x12c.codeindexer.model.TypeRefRow

/** The import aliases of each file: the name each alias stands for, by path. */
class TypeRefIndex private constructor(private val aliases: Map<String, Map<String, String>>) {
    /** The name that [name] stands for in the file at [path]: the imported name if it is an alias. */
    fun unalias(path: String, name: String): String = aliases[path]?.get(name) ?: name

    companion object {
        fun of(refs: Sequence<TypeRefRow>): TypeRefIndex = TypeRefIndex(
            refs.filter { it.kind == "import" && it.alias != null }
                .groupBy({ it.path }, { it.alias!! to it.name })
                .mapValues { (_, pairs) -> pairs.toMap() },
        )
    }
}
