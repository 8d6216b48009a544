/*
 * Reads the persisted code index from SQLite: type links, callable symbols, flow edges, import and
 * annotation references, and constructor calls. Queries on type_links run inside
 * runner.runTypeLinks, flow-edge queries run inside runner.runCallLinks, and the rest run inside
 * database.withTransaction. Each body gets its connection through JdbcSupport.connection(this) and
 * maps rows with JdbcSupport.query. Key collections are split into chunks of
 * PendingLinkResolver.SQL_CHUNK_SIZE, so no IN list holds more entries than that. Some methods
 * pass text columns through a PathResolver's normalize, while others return them as stored.
 */
package app.index

import com.c0x12c.client.response.FlowEdge
import com.c0x12c.client.response.FlowNode
import com.c0x12c.client.response.TypeLink
import com.c0x12c.codeindexer.model.Construction
import com.c0x12c.codeindexer.model.ImportedName
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.sqlite.SqliteDatabase

/**
 * Read-only SQL queries over the persisted code index.
 */
class CodeIndexQueries internal constructor(
    private val database: SqliteDatabase,
    private val runner: PendingLinkResolver,
) {

    /** Every type-link edge, resolved to file paths; edges whose files are unknown are skipped. */
    fun allTypeLinks(): List<TypeLink> = runner.runTypeLinks {
        // Lookup from file id to path, built before the link query and used for both the from_file
        // and to_file ids.
        val paths = SqlFragments.filePaths(this)
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT from_file, line, name, kind, to_file, to_id, confidence FROM type_links",
        ) { rs ->
            val from = paths[rs.getInt(1)] ?: return@query null
            val to = paths[rs.getInt(5)] ?: return@query null
            TypeLink(
                from, rs.getInt(2), rs.getString(3), rs.getString(4),
                to, rs.getString(6), rs.getString(7),
            )
        }.filterNotNull()
    }

    /** Type-link edges whose target file matches the path filter for [path] and [recursive]. */
    fun typeLinksTo(path: String, recursive: Boolean): List<TypeLink> = runner.runTypeLinks {
        // The alias "t" is the target-file side of the join, so the path filter picks links by
        // where they point; the results are ordered by source path, then line.
        val (where, params) = SqlFragments.pathFilter("t", path, recursive)
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT ff.path, l.line, l.name, l.kind, t.path, l.to_id, l.confidence FROM files t JOIN type_links l ON l.to_file = t.id JOIN files ff ON ff.id = l.from_file WHERE $where ORDER BY ff.path, l.line",
            *params,
        ) { rs ->
            TypeLink(
                rs.getString(1),
                rs.getInt(2),
                rs.getString(3),
                rs.getString(4),
                rs.getString(5),
                rs.getString(6),
                rs.getString(7),
            )
        }
    }

    /**
     * For each file touched by a supertype link of any of [files], the files on the other end
     * of those links, in either direction.
     */
    fun supertypeGraph(files: Collection<String>): Map<String, Set<String>> {
        // Duplicate paths are removed so none is bound twice; an empty input returns before any
        // transaction is opened.
        val keys = files.distinct()
        if (keys.isEmpty()) return emptyMap()
        return runner.runTypeLinks {
            // Resolve the paths to file IDs first, then collect the supertype links among them.
            val ids = ArrayList<Int>()
            // Paths with no row in files produce no id, so they silently drop out of the graph.
            for (chunk in keys.chunked(PendingLinkResolver.SQL_CHUNK_SIZE)) {
                JdbcSupport.query(
                    JdbcSupport.connection(this),
                    "SELECT id FROM files WHERE path IN (${SqlFragments.placeholders(chunk)})",
                    *chunk.toTypedArray(),
                ) { rs -> ids += rs.getInt(1) }
            }
            // If none of the given paths is indexed, the link query is skipped.
            if (ids.isEmpty()) return@runTypeLinks emptyMap()
            val direct = HashMap<String, MutableSet<String>>()
            for (chunk in ids.chunked(PendingLinkResolver.SQL_CHUNK_SIZE)) {
                // The ids are integers read from files, so they are written into the SQL text;
                // only the kind is bound, once for each half of the UNION.
                val idList = chunk.joinToString(",")
                // The first half finds links leaving the chosen files and the second finds links
                // arriving at them. A link between two chosen files comes back from both halves,
                // but the sets below absorb the repeat.
                JdbcSupport.query(
                    JdbcSupport.connection(this),
                    "SELECT ff.path, tf.path FROM type_links l JOIN files ff ON ff.id = l.from_file JOIN files tf ON tf.id = l.to_file WHERE l.from_file IN ($idList) AND l.kind = ? UNION ALL SELECT ff.path, tf.path FROM type_links l JOIN files ff ON ff.id = l.from_file JOIN files tf ON tf.id = l.to_file WHERE l.to_file IN ($idList) AND l.kind = ?",
                    "supertype",
                    "supertype",
                ) { rs ->
                    val subFile = rs.getString(1)
                    val superFile = rs.getString(2)
                    // Each link is stored in both directions. If A's link has B as its target and
                    // only A was passed in, the result is A→{B} and B→{A}, so keys can include
                    // files outside the input.
                    direct.computeIfAbsent(subFile) { mutableSetOf() }.add(superFile)
                    direct.computeIfAbsent(superFile) { mutableSetOf() }.add(subFile)
                }
            }
            // The mutable sets are returned as the Set values of the declared map type.
            direct
        }
    }

    /** Every callable symbol, as a node with its fields normalized by [resolver]. */
    fun allCallables(resolver: PathResolver): List<FlowNode> = database.withTransaction {
        // Every text column is normalized, including the id; the name gets "()" appended before
        // normalization, and line numbers pass through untouched.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT s.id, f.path, s.name, s.owner, s.language, s.start_line, s.end_line FROM files f JOIN symbols s ON s.file_id = f.id WHERE s.callable = 1 ORDER BY f.path, s.start_line",
        ) { rs ->
            FlowNode(
                resolver.normalize(rs.getString(1)),
                resolver.normalize(rs.getString(3) + "()"),
                resolver.normalize(rs.getString(4)),
                resolver.normalize(rs.getString(5)),
                resolver.normalize(rs.getString(2)),
                rs.getInt(6),
                rs.getInt(7),
                "",
            )
        }
    }

    /** Number of callable symbols in the index. */
    fun countCallables(): Int = database.withTransaction {
        // count(*) always yields exactly one row, so single() does not fail on an empty table.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT count(*) FROM symbols WHERE callable = 1",
        ) { rs -> rs.getInt(1) }.single()
    }

    /** Callable whose ID is [id], as a node, or null if there is none. */
    fun callableById(id: String): FlowNode? = database.withTransaction {
        // The callable = 1 condition makes a non-callable symbol with this id return null as well.
        // Unlike allCallables, the columns are not normalized.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT s.id, f.path, s.name, s.owner, s.language, s.start_line, s.end_line FROM symbols s JOIN files f ON f.id = s.file_id WHERE s.id = ? AND s.callable = 1",
            id,
        ) { rs ->
            FlowNode(
                rs.getString(1), rs.getString(3) + "()", rs.getString(4),
                rs.getString(5), rs.getString(2),
                rs.getInt(6), rs.getInt(7), "",
            )
        }.firstOrNull()
    }

    /** Callable symbols in files matching the path filter for [path] and [recursive], as nodes. */
    fun callablesIn(path: String, recursive: Boolean): List<FlowNode> = database.withTransaction {
        // Same row shape as allCallables, but limited by the path filter on alias "f" and returned
        // without normalization.
        val (where, params) = SqlFragments.pathFilter("f", path, recursive)
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT s.id, f.path, s.name, s.owner, s.language, s.start_line, s.end_line FROM files f JOIN symbols s ON s.file_id = f.id WHERE $where AND s.callable = 1 ORDER BY f.path, s.start_line",
            *params,
        ) { rs ->
            FlowNode(
                rs.getString(1),
                rs.getString(3) + "()",
                rs.getString(4),
                rs.getString(5),
                rs.getString(2),
                rs.getInt(6),
                rs.getInt(7),
                "",
            )
        }
    }

    /** Callable-symbol count per file. */
    fun callableCountsByFile(): Map<String, Int> = database.withTransaction {
        // The map keeps rows in the order SQLite returns them, and the GROUP BY has no ORDER BY.
        // Because of the inner join, files without callables have no entry rather than a zero.
        val counts = LinkedHashMap<String, Int>()
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT f.path, count(*) FROM files f JOIN symbols s ON s.file_id = f.id WHERE s.callable = 1 GROUP BY f.path",
        ) { rs -> counts[rs.getString(1)] = rs.getInt(2) }
        counts
    }

    /** Every flow edge, with all columns after the first normalized by [resolver]. */
    fun allFlowEdges(resolver: PathResolver): List<FlowEdge> = runner.runCallLinks {
        // The column list comes from SqlFragments.flowEdgeColumns and is read back by position, so
        // the mapper expects seven columns with an integer seventh. The first column stays raw,
        // while columns two through six are normalized.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT ${SqlFragments.flowEdgeColumns().joinToString { "\"${it.name}\"" }} FROM \"${FlowEdgeTable.tableName}\"",
        ) { rs ->
            FlowEdge(
                rs.getString(1),
                resolver.normalize(rs.getString(2)),
                resolver.normalize(rs.getString(3)),
                resolver.normalize(rs.getString(4)),
                resolver.normalize(rs.getString(5)),
                resolver.normalize(rs.getString(6)),
                rs.getInt(7),
            )
        }
    }

    /** Flow edges whose from_id is [id]. */
    fun edgesFrom(id: String): List<FlowEdge> = runner.runCallLinks {
        // Same columns as allFlowEdges, filtered on from_id and returned without normalization.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT ${SqlFragments.flowEdgeColumns().joinToString { "\"${it.name}\"" }} FROM \"${FlowEdgeTable.tableName}\" WHERE from_id = ?",
            id,
        ) { rs ->
            FlowEdge(
                rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6),
                rs.getInt(7),
            )
        }
    }

    /** Flow edges whose to_id is [id]. */
    fun edgesTo(id: String): List<FlowEdge> = runner.runCallLinks {
        // Mirror of edgesFrom, filtered on to_id instead.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT ${SqlFragments.flowEdgeColumns().joinToString { "\"${it.name}\"" }} FROM \"${FlowEdgeTable.tableName}\" WHERE to_id = ?",
            id,
        ) { rs ->
            FlowEdge(
                rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6),
                rs.getInt(7),
            )
        }
    }

    /** Every distinct qualified import in the index. */
    fun importedNames(): List<ImportedName> = database.withTransaction {
        // DISTINCT applies to all four columns, so one qualified name imported under different
        // aliases or languages yields several entries. Imports with a null qualifier are left out.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT DISTINCT f.language, t.qualifier, t.name, t.alias FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.kind = ? AND t.qualifier IS NOT NULL",
            "import",
        ) { rs ->
            ImportedName(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
            )
        }
    }

    /** Import references of the file at [path]. */
    fun importsOfFile(path: String): List<TypeRefRow> = database.withTransaction {
        // The path argument is copied into each row rather than read back from files. An unknown
        // path yields an empty list.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT t.name, t.line, t.kind, t.qualifier, t.alias, t.family FROM type_refs t JOIN files f ON f.id = t.file_id WHERE f.path = ? AND t.kind = ?",
            path, "import",
        ) { rs ->
            TypeRefRow(path, rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6))
        }
    }

    /** Every annotation reference, with the path of its file. */
    fun annotationRefs(): List<TypeRefRow> = database.withTransaction {
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT f.path, t.name, t.line, t.kind, t.qualifier, t.alias, t.family FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.kind = ?",
            "annotation",
        ) { rs -> TypeRefRow(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)) }
    }

    /** Constructor calls of the types named in [names], with their callers. */
    fun constructions(names: Collection<String>): List<Construction> = database.withTransaction {
        // The results of all chunks are collected here in chunk order; an empty names collection
        // runs no query and returns an empty list.
        val results = mutableListOf<Construction>()
        // Deduplication keeps a repeated name from being bound or matched twice.
        for (chunk in names.distinct().chunked(PendingLinkResolver.SQL_CHUNK_SIZE)) {
            results += JdbcSupport.query(
                JdbcSupport.connection(this),
                "SELECT name, family, caller_id, line FROM calls WHERE name IN (${SqlFragments.placeholders(chunk)}) AND constructs = 1",
                *chunk.toTypedArray(),
            ) { rs ->
                Construction(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4))
            }
        }
        results
    }

    /** Caller IDs and lines of constructor calls to [name] within [family]. */
    fun callersOf(name: String, family: String): List<Pair<String, Int>> = database.withTransaction {
        // Only calls flagged constructs = 1 in the given family count, and a caller appears once
        // per matching call line.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT caller_id, line FROM calls WHERE name = ? AND constructs = 1 AND family = ?",
            name, family,
        ) { rs -> rs.getString(1) to rs.getInt(2) }
    }

    /** Paths of files that reference [name] as a supertype. */
    fun subtypeFiles(name: String): List<String> = database.withTransaction {
        // DISTINCT lists a file once even if it references name as a supertype several times, and
        // the paths come back sorted.
        JdbcSupport.query(
            JdbcSupport.connection(this),
            "SELECT DISTINCT f.path FROM type_refs t JOIN files f ON f.id = t.file_id WHERE t.name = ? AND t.kind = ? ORDER BY f.path",
            name, "supertype",
        ) { rs -> rs.getString(1) }
    }
}
