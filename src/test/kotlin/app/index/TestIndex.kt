/*
 * Builds a real SQLite code index under folder/.codeindex/index.db with CodeIndexSchema and fills
 * it through raw SQL, one write transaction per helper call. The other tests take their fixture
 * from shapes and read results back through select, so column values set here, such as default
 * hashes and the jvm family, are the ones their expectations depend on.
 */
package app.index

import com.c0x12c.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path

/** A code index in [folder], filled row by row as the indexer fills it. */
class TestIndex(folder: Path) {
    /**
     * createDirectories returns the folder it made, so .codeindex exists before the database file
     * is opened.
     */
    val database = SqliteDatabase(
        Files.createDirectories(folder.resolve(".codeindex")).resolve("index.db"),
        CodeIndexSchema.schema,
    )

    /**
     * The id is read back by path inside the same transaction; the default hash is the one
     * CompilerBackendTest copies into compiler_files.
     */
    fun file(path: String, language: String = "kotlin", pkg: String? = null, hash: String = "hash-$path"): Int =
        database.write { tx ->
            tx.jdbcConnection().execute(
                "INSERT INTO files (path, language, package, hash) VALUES (?, ?, ?, ?)", path, language, pkg, hash,
            )
            tx.jdbcConnection().query("SELECT id FROM files WHERE path = ?", path) { it.getInt(1) }.single()
        }

    /**
     * Only functions and constructors count as callable by default, and each symbol spans three
     * lines, from line to line + 2; name_lower holds the lowercased name.
     */
    fun symbol(
        id: String, fileId: Int, name: String, owner: String = "", kind: String = "function",
        callable: Boolean = kind == "function" || kind == "constructor", language: String = "kotlin", line: Int = 1,
    ) = insert(
        "INSERT INTO symbols (id, file_id, name, name_lower, owner, kind, language, callable, start_line, end_line)" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        id, fileId, name, name.lowercase(), owner, kind, language, callable, line, line + 2,
    )

    /**
     * The receiver column gets the lowercased receiver type and arguments is fixed at 0.
     */
    fun call(
        callerId: String, fileId: Int, name: String, line: Int, receiverType: String? = null,
        constructs: Boolean = false, family: String = "jvm",
    ) = insert(
        "INSERT INTO calls (caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family)" +
            " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?)",
        callerId, fileId, name, receiverType?.lowercase(), receiverType, line, constructs, family,
    )

    /**
     * Every type reference is stored under family jvm.
     */
    fun typeRef(fileId: Int, name: String, line: Int, kind: String, qualifier: String? = null, alias: String? = null) =
        insert(
            "INSERT INTO type_refs (file_id, name, line, kind, qualifier, alias, family) VALUES (?, ?, ?, ?, ?, ?, 'jvm')",
            fileId, name, line, kind, qualifier, alias,
        )

    fun insert(sql: String, vararg values: Any?) = database.write { it.jdbcConnection().execute(sql, *values) }

    fun <T> select(sql: String, vararg values: Any?, mapper: (java.sql.ResultSet) -> T): List<T> =
        database.read { it.jdbcConnection().query(sql, *values, mapper = mapper) }

    /** The ids of the shapes project's files. */
    val main get() = fileId("src/app/Main.kt")
    /**
     * Each access runs a query, so the file must have been inserted first or single() throws.
     */
    val circle get() = fileId("src/shapes/Circle.kt")

    fun fileId(path: String) = select("SELECT id FROM files WHERE path = ?", path) { it.getInt(1) }.single()

    companion object {
        /**
         * A small project: Shape and its subclass Circle, each with an `area`, a JavaScript `area`,
         * and a main that constructs a Circle, calls its `area` and calls an unknown `missing`.
         */
        fun shapes(folder: Path) = TestIndex(folder).apply {
            val shape = file("src/shapes/Shape.kt", pkg = "shapes")
            symbol("shape", shape, "Shape", kind = "class")
            symbol("shape.area", shape, "area", owner = "Shape", line = 2)
            val circle = file("src/shapes/Circle.kt", pkg = "shapes")
            symbol("circle", circle, "Circle", kind = "class")
            symbol("circle.ctor", circle, "Circle", owner = "Circle", kind = "constructor", line = 2)
            // Both Circle and Shape declare area; main's call names receiver type Circle to reach
            // this one.
            symbol("circle.area", circle, "area", owner = "Circle", line = 4)
            typeRef(circle, "Shape", 1, "supertype")
            val main = file("src/app/Main.kt", pkg = "app")
            symbol("main", main, "main", line = 3)
            typeRef(main, "Circle", 1, "import", qualifier = "shapes")
            // No symbol declares Deprecated, so this reference stays unresolved.
            typeRef(main, "Deprecated", 2, "annotation")
            call("main", main, "Circle", 5, constructs = true)
            call("main", main, "area", 6, receiverType = "Circle")
            // Nothing declares missing, so this call stays unresolved.
            call("main", main, "missing", 7)
            val web = file("web/app.js", language = "javascript")
            // A callable in another language, which the jvm-family calls do not reach.
            symbol("js.area", web, "area", language = "javascript")
        }
    }
}
