/*
 * Checks that PendingLinkResolver, given a CompilerBackend, takes call targets from a separate
 * compiler database over the name rules, records the compiler's generation in the index's meta
 * table to tell staleness, and ignores the compiler for a file whose hash has changed. The
 * compiler database is filled by raw inserts, so each row states one fact the resolver reads.
 */
package app.index

import com.c0x12c.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CompilerBackendTest {
    @TempDir
    lateinit var folder: Path

    /** The shapes project, and a compiler index whose run says main's `area` call targets Shape's. */
    private fun compiledShapes(): Pair<TestIndex, SqliteDatabase> {
        val index = TestIndex.shapes(folder)
        val compiler = SqliteDatabase(folder.resolve(".codeindex/compiler.db"), IndexSchema.schema)
        compiler.write { tx ->
            val connection = tx.jdbcConnection()
            connection.execute("INSERT INTO compiler_runs VALUES ('kotlin', 'kotlinc', 0, 'g1', 0, 0, 0)")
            // The hash equals TestIndex.file's default for this path, so Main.kt counts as
            // unchanged since the compiler ran.
            connection.execute("INSERT INTO compiler_files VALUES ('kotlin', 'src/app/Main.kt', 'hash-src/app/Main.kt')")
            connection.execute("INSERT INTO compiler_calls VALUES ('kotlin', 'src/app/Main.kt:6:area', 'shape.area', 'src/shapes/Shape.kt')")
            connection.execute("INSERT INTO compiler_calls VALUES ('kotlin', 'src/app/Main.kt:7:missing', NULL, NULL)")
        }
        return index to compiler
    }

    private fun TestIndex.areaLink() =
        select("SELECT to_id, confidence FROM links WHERE line = 6") { "${it.getString(1)} ${it.getString(2)}" }.single()

    @Test
    fun `the compiler's targets win over the name rules, and staleness follows its generation`() {
        val (index, compiler) = compiledShapes()
        val backend = CompilerBackend(compiler)
        val resolver = PendingLinkResolver(index.database, backend, 0)
        assertEquals(1, resolver.runPendingResolution(false))
        assertEquals("shape.area compiler", index.areaLink())
        assertEquals(listOf("g1"), index.select("SELECT value FROM meta WHERE key = 'compiler_generation'") { it.getString(1) })
        assertFalse(resolver.isStale())

        compiler.write { it.jdbcConnection().execute("INSERT INTO compiler_runs VALUES ('java', 'javac', 0, 'j1', 0, 0, 0)") }
        // A second run changes the combined generation, so the recorded g1 no longer matches.
        assertEquals("j1,g1", backend.currentGeneration())
        assertTrue(resolver.isStale())
        // Flagging the links pending records the generation they are due under.
        resolver.runPendingResolution(true)
        assertEquals(listOf("j1,g1"), index.select("SELECT value FROM meta WHERE key = 'call_links_pending'") { it.getString(1) })
        assertFalse(resolver.isStale())
        // A query resolves the pending links first, and doing so records the generation in
        // compiler_generation.
        CodeIndexQueries(index.database, resolver).edgesTo("shape.area")
        assertEquals(listOf("j1,g1"), index.select("SELECT value FROM meta WHERE key = 'compiler_generation'") { it.getString(1) })
        assertFalse(resolver.isStale())
    }

    @Test
    fun `a file changed since the compiler ran gets no verdict`() {
        val (index, compiler) = compiledShapes()
        // With the hash changed the compiler's row no longer applies, and the receiver type Circle
        // picks circle.area by name.
        index.insert("UPDATE files SET hash = 'edited' WHERE path = 'src/app/Main.kt'")
        PendingLinkResolver(index.database, CompilerBackend(compiler), null).runPendingResolution(false)
        assertEquals("circle.area name", index.areaLink())
        // An empty compiler database gives an empty generation.
        assertEquals("", CompilerBackend(SqliteDatabase(folder.resolve("empty.db"), IndexSchema.schema)).currentGeneration())
    }
}
