/*
 * Checks the read queries of CodeIndexQueries against the shapes index that TestIndex builds,
 * after a PendingLinkResolver with no compiler backend has resolved its links in full. Each test
 * builds its own index in the temporary folder and compares query results with literal expected
 * rows, so the numbers below follow from the rows TestIndex.shapes inserts. The last two tests use
 * an empty index and SymbolRecord on its own.
 */
package app.index

import com.c0x12c.client.response.FlowEdge
import com.c0x12c.client.response.FlowNode
import com.c0x12c.client.response.TypeLink
import com.c0x12c.codeindexer.model.Construction
import com.c0x12c.codeindexer.model.ImportedName
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.sourceparser.parse.ParsedSymbol
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CodeIndexQueriesTest {
    /**
     * JUnit injects a fresh folder for each test, so every index database starts empty.
     */
    @TempDir
    lateinit var folder: Path

    /** The queries over the shapes project, its links resolved as the example resolves them. */
    private fun resolvedShapes(): Pair<TestIndex, CodeIndexQueries> {
        val index = TestIndex.shapes(folder)
        val resolver = PendingLinkResolver(index.database, null, null)
        // False resolves every call and type link now instead of flagging them pending, so the
        // queries read stored links.
        resolver.runPendingResolution(false)
        return index to CodeIndexQueries(index.database, resolver)
    }

    @Test
    fun `type-link queries follow the resolved links`() {
        val (_, queries) = resolvedShapes()
        // Main imports Circle with qualifier shapes; Circle's supertype Shape is expected with
        // confidence package, and both Circle.kt and Shape.kt were stored under package shapes.
        val importLink = TypeLink("src/app/Main.kt", 1, "Circle", "import", "src/shapes/Circle.kt", "circle", "import")
        val supertypeLink = TypeLink("src/shapes/Circle.kt", 1, "Shape", "supertype", "src/shapes/Shape.kt", "shape", "package")
        // Sorting by the source path puts src/app before src/shapes, so the check does not depend
        // on the query's row order.
        assertEquals(listOf(importLink, supertypeLink), queries.allTypeLinks().sortedBy { it.from })
        assertEquals(listOf(supertypeLink), queries.typeLinksTo("src/shapes/Shape.kt", recursive = false))
        // The duplicated path yields one key, and the one supertype link shows up from both ends:
        // Circle.kt maps to Shape.kt and Shape.kt back to Circle.kt.
        assertEquals(
            mapOf("src/shapes/Circle.kt" to setOf("src/shapes/Shape.kt"), "src/shapes/Shape.kt" to setOf("src/shapes/Circle.kt")),
            queries.supertypeGraph(listOf("src/shapes/Shape.kt", "src/shapes/Shape.kt")),
        )
        assertEquals(listOf("src/shapes/Circle.kt"), queries.subtypeFiles("Shape"))
    }

    @Test
    fun `callable queries list, count and find the callables`() {
        val (_, queries) = resolvedShapes()
        val main = FlowNode("main", "main()", "", "kotlin", "src/app/Main.kt", 3, 5, "")
        // Five: shape.area, circle.ctor, circle.area, main and js.area; the two class symbols were
        // stored as not callable.
        assertEquals(5, queries.countCallables())
        assertEquals(main, queries.callableById("main"))
        assertNull(queries.callableById("shape"))
        // The mapper rewrites every text field while the line numbers stay.
        assertEquals(FlowNode("MAIN", "MAIN()", "", "KOTLIN", "SRC/APP/MAIN.KT", 3, 5, ""), queries.allCallables { it.uppercase() }.first())
        assertEquals(mapOf("src/shapes/Circle.kt" to 2, "src/shapes/Shape.kt" to 1, "src/app/Main.kt" to 1, "web/app.js" to 1), queries.callableCountsByFile())
    }

    @Test
    fun `the path filter takes a file, a folder alone or a folder with its subfolders`() {
        val (_, queries) = resolvedShapes()
        fun ids(path: String, recursive: Boolean) = queries.callablesIn(path, recursive).map { it.id }
        assertEquals(listOf("circle.ctor", "circle.area"), ids("src/shapes/Circle.kt", recursive = false))
        assertEquals(listOf("circle.ctor", "circle.area", "shape.area"), ids("src/shapes/", recursive = false))
        // Non-recursive takes only files directly in the folder, and src holds none of its own.
        assertEquals(emptyList(), ids("src", recursive = false))
        // A prefix that ends inside a folder name matches nothing.
        assertEquals(emptyList(), ids("src/sh", recursive = true))
        assertEquals(listOf("main", "circle.ctor", "circle.area", "shape.area"), ids("src", recursive = true))
        // An empty path with recursion covers the whole index, web/app.js included.
        assertEquals(5, ids("", recursive = true).size)
        assertEquals(emptyList(), queries.typeLinksTo("src", recursive = false))
        assertEquals(2, queries.typeLinksTo("src", recursive = true).size)
    }

    @Test
    fun `call-flow queries give the resolved call links`() {
        val (_, queries) = resolvedShapes()
        // Edge ids read caller>callee:line; the constructor call is typed constructs, and main's
        // call to missing gives no edge.
        val construct = FlowEdge("main>circle.ctor:5", "main", "circle.ctor", "constructs", "Circle", "name", 5)
        val area = FlowEdge("main>circle.area:6", "main", "circle.area", "calls", "area", "name", 6)
        assertEquals(setOf(construct, area), queries.edgesFrom("main").toSet())
        assertEquals(listOf(area), queries.edgesTo("circle.area"))
        // The mapper changes the endpoints, as from shows below, while the ids keep their raw
        // form.
        assertEquals(setOf("main>circle.ctor:5", "main>circle.area:6"), queries.allFlowEdges { "[$it]" }.map { it.id }.toSet())
        assertEquals("[main]", queries.allFlowEdges { "[$it]" }.first().from)
    }

    @Test
    fun `import, annotation and constructor queries read the stored references and calls`() {
        val (_, queries) = resolvedShapes()
        assertEquals(listOf(ImportedName("kotlin", "shapes", "Circle", null)), queries.importedNames())
        // The family jvm is the one TestIndex.typeRef writes for every type reference.
        assertEquals(listOf(TypeRefRow("src/app/Main.kt", "Circle", 1, "import", "shapes", null, "jvm")), queries.importsOfFile("src/app/Main.kt"))
        assertEquals(listOf(TypeRefRow("src/app/Main.kt", "Deprecated", 2, "annotation", null, null, "jvm")), queries.annotationRefs())
        // The repeated name and the never-constructed Shape still give one row.
        assertEquals(listOf(Construction("Circle", "jvm", "main", 5)), queries.constructions(listOf("Circle", "Circle", "Shape")))
        assertEquals(emptyList(), queries.constructions(emptyList()))
        assertEquals(listOf("main" to 5), queries.callersOf("Circle", "jvm"))
        // The construction was stored under family jvm, so asking for js finds no caller.
        assertEquals(emptyList(), queries.callersOf("Circle", "js"))
    }

    @Test
    fun `a type link to an unknown file is left out, and an empty index answers empty`() {
        val index = TestIndex(folder)
        val queries = CodeIndexQueries(index.database, PendingLinkResolver(index.database, null, null))
        assertEquals(0, queries.countCallables())
        assertEquals(emptyList(), queries.allCallables { it })
        assertEquals(emptyMap(), queries.supertypeGraph(listOf("src/A.kt")))
        assertEquals(emptyMap(), queries.supertypeGraph(emptyList()))
        val file = index.file("src/A.kt")
        // to_file 99 names no row of files.
        index.insert("INSERT INTO type_links (from_file, line, name, kind, to_file, confidence) VALUES (?, 1, 'B', 'supertype', 99, 'name')", file)
        assertEquals(emptyList(), queries.allTypeLinks())
        // Not even the recursive empty path, which covers the whole index, brings the link back.
        assertEquals(emptyList(), queries.typeLinksTo("", recursive = true))
    }

    @Test
    fun `a symbol's parameters and blocks are stored as JSON text`() {
        val symbol = ParsedSymbol("f", "f", "", "A.kt", "function", "kotlin", true, 1, 3, listOf("x: Int", "y: String"), listOf("if"))
        val record = SymbolRecord.fromSymbol(symbol)
        // The parameter list is written as compact JSON array text.
        assertEquals("""["x: Int","y: String"]""", record.parametersJson)
        assertTrue(record.blocksJson == """["if"]""")
    }
}
