package app.index

import com.c0x12c.sqlite.SqliteDatabase
import java.sql.Connection

/** The compiler index that an outside compiler tool writes, opened with [IndexSchema.schema]. */
class CompilerBackend(private val database: SqliteDatabase) {
    /** The generations of every compiler run, by indexer, joined with ","; "" with no run. */
    fun currentGeneration(): String = database.read { generation(it.jdbcConnection()) }

    /**
     * The compiler's targets for the calls of the files whose recorded hash still equals
     * [hashOf] their path, and the generation they come from.
     */
    fun snapshot(hashOf: (String) -> String?): Pair<CompilerSnapshot, String> = database.read { tx ->
        val connection = tx.jdbcConnection()
        val fresh = connection.query("SELECT indexer, path, hash FROM compiler_files") {
            Triple(it.getString(1), it.getString(2), it.getString(3))
        }.filter { (_, path, hash) -> hashOf(path) == hash }.mapTo(HashSet()) { (indexer, path) -> indexer to path }
        val targets = HashMap<String, String>()
        connection.query("SELECT indexer, call_key, target_id FROM compiler_calls WHERE target_id IS NOT NULL") {
            val key = it.getString(2)
            // The key is <path>:<line>:<name>.
            if (it.getString(1) to key.substringBeforeLast(':').substringBeforeLast(':') in fresh) {
                targets[key] = it.getString(3)
            }
        }
        CompilerSnapshot(targets) to generation(connection)
    }

    private fun generation(connection: Connection): String =
        connection.query("SELECT generation FROM compiler_runs ORDER BY indexer") { it.getString(1) }.joinToString(",")
}
