package app.index

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

/** A folder's code index, opened to read the file paths stored in it, prefixed by [prefix]. */
class SymbolNameIndex private constructor(private val connection: Connection, private val prefix: String) : Closeable {

    /** The stored file paths, relative to the root the index was opened from. */
    fun readNames(): Set<String> =
        JdbcSupport.query(connection, "SELECT path FROM files") { prefix + it.getString(1) }.toSet()

    override fun close() = connection.close()

    companion object {
        /** The code index of [root], or null when it has none. */
        fun open(root: Path): SymbolNameIndex? = openFile(root.resolve(".codeindex").resolve("index.db"), "")

        /** The code index of the top-level folder [name] of [root], or null when it has none. */
        fun open(root: Path, name: String): SymbolNameIndex? =
            openFile(root.resolve(name).resolve(".codeindex").resolve("index.db"), "$name/")

        private fun openFile(file: Path, prefix: String): SymbolNameIndex? =
            if (Files.isRegularFile(file)) SymbolNameIndex(DriverManager.getConnection("jdbc:sqlite:$file"), prefix) else null
    }
}
