package app.index

import com.c0x12c.codeindexer.model.Declaration
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.codeindexer.resolve.CallResolver
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** SQL pieces and row readers shared by the code index's queries and resolvers. */
internal object SqlFragments {
    /** File paths by id: of every file, or of those in [ids]. */
    fun filePaths(tx: JdbcTransaction, ids: Collection<Int>? = null): Map<Int, String> {
        val sql = "SELECT id, path FROM files"
        val rows = if (ids == null) {
            tx.jdbcConnection().query(sql) { it.getInt(1) to it.getString(2) }
        } else {
            ids.chunked(PendingLinkResolver.SQL_CHUNK_SIZE).flatMap { chunk ->
                tx.jdbcConnection().query("$sql WHERE id IN (${placeholders(chunk)})", *chunk.toTypedArray()) {
                    it.getInt(1) to it.getString(2)
                }
            }
        }
        return rows.toMap()
    }

    /**
     * A condition on the path of the files aliased [alias]: the file at [path], or the files in the
     * folder [path], in its subfolders too when [recursive]. An empty [path] is the root folder.
     */
    fun pathFilter(alias: String, path: String, recursive: Boolean): Pair<String, Array<Any?>> {
        val folder = path.trim('/')
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val condition = "($alias.path = ? OR (substr($alias.path, 1, ?) = ?"
        if (recursive) return "$condition))" to arrayOf(folder, prefix.length, prefix)
        // Not recursive: nothing of the path past the folder holds another '/'.
        return "$condition AND instr(substr($alias.path, ?), '/') = 0))" to arrayOf(folder, prefix.length, prefix, prefix.length + 1)
    }

    /** One bind marker for each of [values]. */
    fun placeholders(values: Collection<*>): String = values.joinToString(", ") { "?" }

    /** The columns of the call-link table, in the order of FlowEdge's fields. */
    fun flowEdgeColumns(): List<Column<*>> = FlowEdgeTable.columns

    /** The columns of the type-link table, in the order of TypeLink's fields. */
    fun typeLinkColumns(): List<Column<*>> = TypeLinks.columns

    /** A call from `caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family`. */
    fun readCall(rs: ResultSet, pathById: Map<Int, String>) = CallResolver.Call(
        rs.getString(1), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6),
        rs.getInt(7), rs.getBoolean(8), rs.getString(9), pathById[rs.getInt(2)].orEmpty(),
    )

    /** A type reference from `file_id, name, line, kind, qualifier, alias, family`. */
    fun readTypeRef(rs: ResultSet, pathById: Map<Int, String>) = TypeRefRow(
        pathById[rs.getInt(1)].orEmpty(), rs.getString(2), rs.getInt(3), rs.getString(4),
        rs.getString(5), rs.getString(6), rs.getString(7),
    )

    /** A declaration from `id, name, owner, path, callable, language, kind`. */
    fun readDeclaration(rs: ResultSet) = Declaration(
        rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getBoolean(5),
        SymbolRecord.normalizeLanguage(rs.getString(6)), rs.getString(7),
    )

    /** A callable from `id, name, owner, kind, language, path`. */
    fun readCallable(rs: ResultSet) = CallResolver.Callable(
        rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
        SymbolRecord.normalizeLanguage(rs.getString(5)), rs.getString(6).orEmpty(),
    )

    /** Stores the counts by path in the files' [column], for the paths that [fileIds] knows. */
    fun storeUnresolvedCounts(tx: JdbcTransaction, column: String, counts: Map<String, Int>, fileIds: Map<String, Int>) {
        for ((path, count) in counts) {
            val id = fileIds[path] ?: continue
            tx.jdbcConnection().execute("UPDATE files SET $column = ? WHERE id = ?", count, id)
        }
    }

    /** Sets the [column] of each file in [paths] to its count, 0 for none. */
    fun updateUnresolvedCounts(tx: JdbcTransaction, column: String, paths: Collection<String>, counts: Map<String, Int>) {
        for (path in paths) {
            tx.jdbcConnection().execute("UPDATE files SET $column = ? WHERE path = ?", counts[path] ?: 0, path)
        }
    }

    /** The sum of [column] over every file. */
    fun totalUnresolved(tx: JdbcTransaction, column: String): Int =
        tx.jdbcConnection().query("SELECT coalesce(sum($column), 0) FROM files") { it.getInt(1) }.single()
}
