/*
 * Checks PendingLinkResolver's modes on the shapes index: full resolution, deferred resolution
 * that a later query completes, incremental resolution of reparsed sources without writes, and
 * partial relinking of calls and type references. The last test drives CallResolver directly on
 * hand-built callables to pin its matching rules. Links are read back as "from>to confidence" rows
 * and meta values as single strings.
 */
package app.index

import com.c0x12c.client.response.FlowEdge
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.codeindexer.resolve.CallResolver
import com.c0x12c.codeindexer.resolve.CallResolver.Call
import com.c0x12c.codeindexer.resolve.CallResolver.Callable
import com.c0x12c.sourceparser.parse.ParsedCall
import com.c0x12c.sourceparser.parse.ParsedSource
import com.c0x12c.sourceparser.parse.ParsedSymbol
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PendingLinkResolverTest {
    @TempDir
    lateinit var folder: Path

    private fun TestIndex.links() = select("SELECT from_id, to_id, confidence FROM links ORDER BY to_id") {
        "${it.getString(1)}>${it.getString(2)} ${it.getString(3)}"
    }

    private fun TestIndex.meta(key: String) = select("SELECT value FROM meta WHERE key = ?", key) { it.getString(1) }.singleOrNull()

    @Test
    fun `full resolution replaces the links and stores the unresolved counts`() {
        val index = TestIndex.shapes(folder)
        // A leftover link to a missing target; full resolution must drop it.
        index.insert("INSERT INTO links (id, from_id, to_id, type, label, confidence, line) VALUES ('old', 'main', 'gone', 'calls', 'gone', 'name', 1)")
        // The return value is the unresolved call count, here main's call to missing.
        assertEquals(1, PendingLinkResolver(index.database, null, null).runPendingResolution(false))
        assertEquals(listOf("main>circle.area name", "main>circle.ctor name"), index.links())
        assertEquals(2, index.select("SELECT count(*) FROM type_links") { it.getInt(1) }.single())
        // Main.kt carries one unresolved call, missing, and one unresolved type, Deprecated, which
        // no symbol declares.
        assertEquals(listOf("src/app/Main.kt 1 1"), index.select("SELECT path, unresolved_calls, unresolved_types FROM files WHERE unresolved_calls + unresolved_types > 0") {
            "${it.getString(1)} ${it.getInt(2)} ${it.getInt(3)}"
        })
        assertEquals("1", index.meta("unresolved_calls"))
        assertEquals("1", index.meta("unresolved_type_refs"))
    }

    @Test
    fun `deferred resolution flags the links pending until a query resolves them`() {
        val index = TestIndex.shapes(folder)
        // Five callables are not more than an offset of five: the links are resolved at once.
        assertEquals(1, PendingLinkResolver(index.database, null, 5).runPendingResolution(true))
        index.insert("DELETE FROM links")
        // A made-up count shows below that deferral returns the stored value without resolving.
        index.insert("UPDATE meta SET value = '7' WHERE key = 'unresolved_calls'")
        // Four is below the five callables, so the links are flagged pending instead.
        val resolver = PendingLinkResolver(index.database, null, 4)
        assertEquals(7, resolver.runPendingResolution(true))
        // hasPendingLinks is an extension on a read transaction from the resolver, hence the with
        // block.
        assertTrue(index.database.read { with(resolver) { it.hasPendingLinks() } })
        assertEquals(emptyList(), index.links())

        val queries = CodeIndexQueries(index.database, resolver)
        assertEquals(listOf("circle.ctor", "circle.area"), queries.edgesFrom("main").sortedBy { it.line }.map { it.to })
        assertFalse(index.database.read { with(resolver) { it.hasPendingLinks() } })
        // Resolving replaced the made-up 7 with the real count.
        assertEquals("1", index.meta("unresolved_calls"))
    }

    @Test
    fun `incremental resolution resolves the changed files without writing`() {
        val index = TestIndex.shapes(folder)
        val resolver = PendingLinkResolver(index.database, null, null)
        resolver.runPendingResolution(false)
        // Circle.kt is parsed again without its area, so main's area call falls back to Shape's.
        val circle = ParsedSource(
            "src/shapes/Circle.kt",
            listOf(
                ParsedSymbol("circle", "Circle", "", "src/shapes/Circle.kt", "class", "kotlin", false, 1, 9),
                ParsedSymbol("circle.ctor", "Circle", "Circle", "src/shapes/Circle.kt", "constructor", "kotlin", true, 2, 4),
                ParsedSymbol("circle.radius", "radius", "Circle", "src/shapes/Circle.kt", "function", "kotlin", true, 5, 6),
            ),
            listOf(ParsedCall("circle.radius", "area", null, "Shape", 0, 5, false, "jvm")),
        )
        // Only the reparsed Circle.kt is passed; the snapshot combines it with what the index
        // stores for the other files.
        val snapshot = resolver.resolveIncremental(listOf(circle), emptyList())

        assertEquals(setOf("src/shapes/Circle.kt"), snapshot.nodeIds)
        // Only the reparsed file's callables appear, the class left out, each named with "()".
        assertEquals(listOf("Circle()", "radius()"), snapshot.nodes.map { it.name })
        // Main's area call now reaches shape.area, and radius's call with receiver type Shape does
        // too.
        assertEquals(
            setOf("main>circle.ctor:5", "main>shape.area:6", "circle.radius>shape.area:5"),
            snapshot.edges.map(FlowEdge::id).toSet(),
        )
        // The stored links still name circle.area, so nothing was written.
        assertEquals(listOf("main>circle.area name", "main>circle.ctor name"), index.links())
        val stored = index.database.read { with(resolver) { it.loadSymbolsByFile(listOf(index.circle)) } }
        // A copy of the stored area row renamed to radius, as if area had been renamed.
        val radius = stored.single { it.name == "area" }.copy(id = "circle.radius", name = "radius")
        // Removing area and adding radius reports both names.
        assertEquals(setOf("area", "radius"), resolver.changedNames(stored, stored.filter { it.name != "area" } + radius, constructorKinds = true))
    }

    @Test
    fun `partial relinking re-resolves the calls and type references that a change touches`() {
        val index = TestIndex.shapes(folder)
        val resolver = PendingLinkResolver(index.database, null, null)
        resolver.runPendingResolution(false)
        // With Circle's area gone, main's area call must fall back to Shape's.
        index.insert("DELETE FROM symbols WHERE id = 'circle.area'")
        val result = index.database.write { tx ->
            with(resolver) { tx.relinkCalls(setOf("area"), listOf(index.circle), emptyList(), listOf("circle.area")) }
        }
        // Only the area link moved; the construction link keeps its target.
        assertEquals(listOf("main>circle.ctor name", "main>shape.area name"), index.links())
        assertEquals(1, result.unresolvedCount)
        // main, the caller of area, is among the touched ids.
        assertTrue("main" in result.touchedIds)

        // A declaration of the annotation turns up: only Main.kt's references are resolved again.
        index.symbol("deprecated", index.circle, "Deprecated", kind = "annotation")
        // No reference named Deprecated stays unresolved, now that Circle.kt declares one.
        assertEquals(0, index.database.write { tx -> with(resolver) { tx.resolveTypeRefsFor(setOf("Deprecated"), emptyList()) } })
        assertEquals(
            listOf("Circle src/shapes/Circle.kt", "Deprecated src/shapes/Circle.kt", "Shape src/shapes/Shape.kt"),
            index.select("SELECT l.name, t.path FROM type_links l JOIN files t ON t.id = l.to_file ORDER BY l.name") { "${it.getString(1)} ${it.getString(2)}" },
        )
        index.insert("DELETE FROM symbols WHERE id = 'deprecated'")
        // A full pass over the type references leaves Deprecated unresolved again and drops its
        // link.
        assertEquals(1, index.database.write { tx -> with(resolver) { tx.resolveTypeRefs() } })
        assertEquals(2, index.select("SELECT count(*) FROM type_links") { it.getInt(1) }.single())
    }

    @Test
    fun `call rules pick constructors, aliases, receiver types and the call's family`() {
        fun callable(id: String, name: String, owner: String = "", kind: String = "function", language: String = "jvm") =
            Callable(id, name, owner, kind, language, "$id.kt")
        // Every call comes from caller in Main.kt, the path the unresolved counts are grouped by.
        fun call(name: String, receiverType: String? = null, constructs: Boolean = false, family: String = "jvm") =
            Call("caller", name, null, receiverType, 0, 1, constructs, family, "Main.kt")
        val callables = listOf(
            callable("a.run", "run", "A"), callable("b.run", "RUN", "B"), callable("js.run", "run", language = "js"),
            callable("a.ctor", "A", "A", kind = "constructor"), callable("a.class", "A"),
        )
        // Main.kt imports A under the alias Alias, so Alias stands for A in receiver types and
        // constructions.
        val aliases = TypeRefIndex.of(sequenceOf(TypeRefRow("Main.kt", "A", 1, "import", "p", "Alias", "jvm")))
        fun resolve(vararg calls: Call) = CallResolver.resolve(callables, calls.toList(), CompilerSnapshot.none(), aliases)
        fun targets(vararg calls: Call) = resolve(*calls).edges.map { "${it.to} ${it.type} ${it.confidence}" }

        // Run matches run and RUN with case ignored; two jvm candidates make both edges ambiguous,
        // and js.run is left out by its family.
        assertEquals(listOf("a.run calls ambiguous", "b.run calls ambiguous"), targets(call("Run")))
        // The receiver type B narrows the choice to the callable owned by B.
        assertEquals(listOf("b.run calls name"), targets(call("run", receiverType = "B")))
        assertEquals(listOf("a.run calls name"), targets(call("run", receiverType = "Alias")))
        // The constructor wins over the other callable named A because the call constructs.
        assertEquals(listOf("a.ctor constructs name"), targets(call("A", constructs = true)))
        assertEquals(listOf("a.ctor constructs name"), targets(call("Alias", constructs = true)))
        // Only js.run shares the js family.
        assertEquals(listOf("js.run calls name"), targets(call("run", family = "js")))
        // The python call finds no callable of its family and B has no constructor; the plain run
        // call gives ambiguous edges, not an unresolved one.
        val unresolved = resolve(call("run", family = "python"), call("B", constructs = true), call("run"))
        assertEquals(2, unresolved.unresolved)
        assertEquals(mapOf("Main.kt" to 2), unresolved.unresolvedByPath)
    }
}
