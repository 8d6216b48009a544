// Stand-in for the maker's SQLite library, which no registry serves: a SQLite file opened through
// Exposed and sqlite-jdbc, holding the tables of its schema at the schema's version.
package com.c0x12c.sqlite

import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SqliteDatabase(path: Path, schema: Schema) {
    /** The [tables] of a database at [version]; a file at another version is rebuilt when [recreateOnMismatch]. */
    class Schema(val version: Int, val tables: List<Table>, val recreateOnMismatch: Boolean)

    private val database = Database.connect("jdbc:sqlite:$path", "org.sqlite.JDBC")
    private val writes = ReentrantLock()

    init {
        write { tx ->
            (tx.connection.connection as Connection).createStatement().use { statement ->
                val version = statement.executeQuery("PRAGMA user_version").use { it.getInt(1) }
                if (version != schema.version) {
                    // Version 0 is a file no schema has been recorded in yet.
                    if (version != 0) {
                        check(schema.recreateOnMismatch) { "$path is at version $version, not ${schema.version}" }
                        SchemaUtils.drop(*schema.tables.toTypedArray())
                    }
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    statement.executeUpdate("PRAGMA user_version = ${schema.version}")
                }
            }
        }
    }

    /** Runs [block] in a transaction. */
    fun <T> read(block: (JdbcTransaction) -> T): T = transaction(database) { block(this) }

    /** Runs [block] in a transaction, one writer at a time. */
    fun <T> write(block: (JdbcTransaction) -> T): T = writes.withLock { read(block) }

    /** Runs [block] in a transaction given as its receiver. */
    fun <T> withTransaction(block: JdbcTransaction.() -> T): T = read(block)
}
