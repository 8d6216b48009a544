package app.index

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** Looks up the ids of the stored files among [paths]. */
internal class FileIdLookup(private val tx: JdbcTransaction, private val paths: Collection<String>) {
    /** File ids by path; a path not stored has none. */
    fun ids(): Map<String, Int> = paths.chunked(PendingLinkResolver.SQL_CHUNK_SIZE).flatMap { chunk ->
        tx.jdbcConnection().query(
            "SELECT path, id FROM files WHERE path IN (${SqlFragments.placeholders(chunk)})",
            *chunk.toTypedArray(),
        ) { it.getString(1) to it.getInt(2) }
    }.toMap()
}
