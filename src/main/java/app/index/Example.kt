package app.index

import com.c0x12c.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path

/**
 * Prints the source files of the folder named by the first argument and, where the folder has a
 * code index, resolves its links (with the compiler's verdicts where it has a compiler index) and
 * prints its call links and type links.
 */
fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: ".")
    val inventory = InventoryScanner.scanFolder(folder)
    inventory.entries.forEach { println("${it.path}  ${it.language}") }
    println("${inventory.entries.size} files${if (inventory.isPartial) ", partial" else ""}")

    val indexFolder = folder.resolve(".codeindex")
    if (!Files.isRegularFile(indexFolder.resolve("index.db"))) return
    val database = SqliteDatabase(indexFolder.resolve("index.db"), CodeIndexSchema.schema)
    val compilerFile = indexFolder.resolve("compiler.db")
    val compiler = if (Files.isRegularFile(compilerFile)) CompilerBackend(SqliteDatabase(compilerFile, IndexSchema.schema)) else null
    val resolver = PendingLinkResolver(database, compiler, null)
    val queries = CodeIndexQueries(database, resolver)
    val unresolved = resolver.runPendingResolution(false)

    println("call links:")
    val callables = queries.allCallables { it }.associateBy { it.id }
    for (edge in queries.allFlowEdges { it }) {
        val from = callables[edge.from]?.name ?: edge.from
        val to = callables[edge.to]?.let { "${it.owner}.${it.name}".removePrefix(".") } ?: edge.to
        println("  $from ${edge.type} $to at line ${edge.line} (${edge.confidence})")
    }
    println("type links:")
    queries.allTypeLinks().forEach { println("  ${it.from}:${it.line} ${it.kind} ${it.name} -> ${it.to} (${it.confidence})") }
    println("$unresolved calls unresolved")
}
