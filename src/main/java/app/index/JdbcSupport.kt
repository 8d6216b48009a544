package app.index

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** Plain JDBC over the connection of an Exposed transaction; values are bound as parameters. */
object JdbcSupport {
    fun connection(tx: JdbcTransaction): Connection = tx.connection.connection as Connection

    /** Runs [sql] with [params] bound in order, mapping each row. */
    fun <T> query(connection: Connection, sql: String, vararg params: Any?, mapper: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { statement ->
            statement.bind(params).executeQuery().use { rs ->
                val rows = ArrayList<T>()
                while (rs.next()) rows += mapper(rs)
                rows
            }
        }
}

fun JdbcTransaction.jdbcConnection(): Connection = JdbcSupport.connection(this)

fun <T> Connection.query(sql: String, vararg params: Any?, mapper: (ResultSet) -> T): List<T> =
    JdbcSupport.query(this, sql, *params, mapper = mapper)

fun Connection.execute(sql: String, vararg params: Any?) {
    prepareStatement(sql).use { it.bind(params).executeUpdate() }
}

/** Inserts a row of [values] into [columns] of [table] for each of [rows]; with [replace], over rows of the same key. */
fun <R> JdbcTransaction.insertRows(
    table: Table,
    columns: List<Column<*>>,
    rows: List<R>,
    replace: Boolean = false,
    values: (R) -> Array<Any?>,
) {
    if (rows.isEmpty()) return
    val sql = "INSERT ${if (replace) "OR REPLACE " else ""}INTO \"${table.tableName}\"" +
        " (${columns.joinToString { "\"${it.name}\"" }}) VALUES (${SqlFragments.placeholders(columns)})"
    jdbcConnection().prepareStatement(sql).use { statement ->
        for (row in rows) {
            statement.bind(values(row)).addBatch()
        }
        statement.executeBatch()
    }
}

private fun PreparedStatement.bind(params: Array<out Any?>): PreparedStatement = apply {
    params.forEachIndexed { i, value -> setObject(i + 1, value) }
}
