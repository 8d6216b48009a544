/*
 * Checks which files the inventory keeps: the folder walk of InventoryScanner, the Git index scan
 * of GitInventoryScanner, PartitionedInventory's prefixes and the single-path checks. Two on-disk
 * fixtures feed them, a plain project with nested .gitignore files and files of no language, and a
 * Git repository whose index also stages an ignored folder, a text file and a symlink. Results are
 * compared by relative path, in the order the scanners return them.
 */
package app.index

import com.c0x12c.codeindexer.inventory.InventoryResult
import com.c0x12c.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.junit.jupiter.api.io.TempDir

class InventoryTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Creates missing parent folders first; the default text is a one-line comment naming the
     * file.
     */
    private fun write(root: Path, path: String, text: String = "// $path\n") {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    private fun paths(result: InventoryResult) = result.entries.map { it.path }

    /** A project with source files, files of no language, ignored folders and nested .gitignore rules. */
    private fun project(): Path {
        val root = folder.resolve("project")
        // Of these only Root.java, src/main/A.kt and src/main/keep.gen.kt are expected in the
        // walk's result.
        listOf(
            "Root.java", "Top.gen.kt", "README.md", "package-lock.json", "src/b.min.js", "src/types.d.ts",
            "src/main/A.kt", "src/main/keep.gen.kt", "src/main/gen/G.kt", "src/secret/S.kt", "build/Out.kt", "node_modules/m/x.js",
        ).forEach { write(root, it) }
        // No extension, so only the shebang line can mark it as Python.
        write(root, "run", "#!/usr/bin/env python3\nprint()\n")
        write(root, ".gitignore", "*.gen.kt\nsecret/\n")
        // The nested rules re-include keep.gen.kt against the root's *.gen.kt and drop the gen
        // folder.
        write(root, "src/main/.gitignore", "!keep.gen.kt\ngen/\n")
        return root
    }

    /** A Git repository whose index holds source files, a file under an ignored folder and a symlink. */
    private fun repository(): Path {
        val root = folder.resolve("repo")
        listOf("A.kt", "src/B.kt", "build/C.kt", "notes.txt").forEach { write(root, it) }
        // A symlink to a source file, which the Git scan is expected to skip.
        Files.createSymbolicLink(root.resolve("link.kt"), root.resolve("A.kt"))
        // Adding "." stages every file, build/C.kt, notes.txt and the symlink included.
        Git.init().setDirectory(root.toFile()).call().use { it.add().addFilepattern(".").call() }
        return root
    }

    @Test
    fun `a folder's inventory lists its source files and follows the ignore rules`() {
        val result = InventoryScanner.scanFolder(project())
        // The expected order follows the paths' characters: uppercase R sorts before lowercase r,
        // and both before src.
        assertEquals(listOf("Root.java", "run", "src/main/A.kt", "src/main/keep.gen.kt"), paths(result))
        assertEquals(listOf(Language.JAVA, Language.PYTHON, Language.KOTLIN, Language.KOTLIN), result.entries.map { it.language })
        assertFalse(result.isPartial)
    }

    @Test
    fun `past the limit the files already indexed come first`() {
        val root = project()
        // With a limit of 1 the result is the full walk's first entry, flagged partial.
        assertEquals(InventoryResult(listOf(InventoryScanner.scanFolder(root).entries.first()), true), InventoryScanner.scanFolder(root, 1))
        // Without an index of its own, the folder takes the indexes of its top-level folders.
        TestIndex(root.resolve("src")).file("main/keep.gen.kt")
        // keep.gen.kt is stored in src's index as main/keep.gen.kt, yet it comes back under its
        // root-relative path.
        assertEquals(listOf("src/main/keep.gen.kt"), paths(InventoryScanner.scanFolder(root, 1)))
        TestIndex(root).file("src/main/A.kt")
        // Once the root has an index of its own, the file stored there comes first.
        assertEquals(listOf("src/main/A.kt"), paths(InventoryScanner.scanFolder(root, 1)))
    }

    @Test
    fun `a missing folder and a folder outside Git fail with their scan errors`() {
        assertFailsWith<ScanException.FolderNotFound> { InventoryScanner.scanFolder(folder.resolve("missing")) }
        assertFailsWith<ScanException.NotGitRepo> { GitInventoryScanner().scan(project(), 10) }
    }

    @Test
    fun `the Git index lists the tracked source files, past symlinks and ignored folders`() {
        val root = repository()
        // build/C.kt, notes.txt and link.kt are staged yet left out.
        assertEquals(listOf("A.kt", "src/B.kt"), paths(GitInventoryScanner().scan(root, 10)))
        // Scanning a subfolder gives paths relative to that subfolder.
        assertEquals(listOf("B.kt"), paths(GitInventoryScanner().scan(root.resolve("src"), 10)))
        val capped = GitInventoryScanner().scan(root, 1)
        assertEquals(listOf("A.kt"), paths(capped))
        assertTrue(capped.isPartial)
    }

    @Test
    fun `a folder whose Git index is large is listed from the index`() {
        val root = folder.resolve("large")
        Git.init().setDirectory(root.toFile()).call().use { git ->
            val cache = git.repository.lockDirCache()
            val builder = cache.builder()
            // The range is inclusive, so the index holds GIT_PREPASS_CAP + 1 entries, none of
            // which exists on disk.
            for (i in 0..InventoryScanner.GIT_PREPASS_CAP) {
                // Five-digit zero-padded names sort in number order.
                builder.add(DirCacheEntry("f%05d.kt".format(i)).apply {
                    fileMode = FileMode.REGULAR_FILE
                    setObjectId(ObjectId.zeroId())
                })
            }
            builder.commit()
        }
        assertIs<GitInventoryScanner>(InventoryScanner.chooseStrategy(root))
        // The files are listed although none was written, so the listing came from the Git index.
        assertEquals(listOf("f00000.kt", "f00001.kt"), paths(InventoryScanner.scanFolder(root, 2)))
    }

    @Test
    fun `a partitioned inventory keeps the files under its prefixes`() {
        val root = project()
        // The first prefix is padded and uses a backslash, the second lies under it and "../src"
        // leaves the root; the result matches src/main alone, plus the root's own files Root.java
        // and run.
        val withRootFiles = PartitionedInventory(setOf(" src\\main/ ", "src/main/gen", "../src"), includeRootFiles = true)
        assertEquals(listOf("Root.java", "run", "src/main/A.kt", "src/main/keep.gen.kt"), paths(withRootFiles.scan(root, 100)))
        assertEquals(listOf("src/main/A.kt", "src/main/keep.gen.kt"), paths(PartitionedInventory(setOf("src/main"), false).scan(root, 100)))
        // A prefix below a folder with its own .gitignore still follows that folder's rules.
        assertEquals(emptyList(), paths(PartitionedInventory(setOf("src/main/gen"), false).scan(root, 100)))
        val repository = repository()
        val tracked = PartitionedInventory(setOf("src"), false, GitInventoryScanner()).scan(repository, 10)
        assertEquals(listOf("src/B.kt"), paths(tracked))
        // The Git index's modified time is kept in milliseconds, as the walk keeps it.
        assertEquals(Files.getLastModifiedTime(repository.resolve("src/B.kt")).toMillis(), tracked.entries.single().modifiedAtEpochMs)
        // includeRootFiles adds A.kt at the repository root.
        assertEquals(listOf("A.kt", "src/B.kt"), paths(PartitionedInventory(setOf("src"), true, GitInventoryScanner()).scan(repository, 10)))
    }

    @Test
    fun `single paths are checked like the walk checks them`() {
        val root = project()
        // The same ignore rules the walk applies, nested .gitignore files included.
        val pruner = IgnoreMatcher(root)
        assertEquals(Language.KOTLIN, InventoryScanner.entryForPath(root, "src/main/A.kt", pruner)?.language)
        assertNull(InventoryScanner.entryForPath(root, "src/secret/S.kt", pruner))
        assertNull(InventoryScanner.entryForPath(root, "build/Out.kt", pruner))
        // Nested .gitignore rules count as in the walk: a deeper rule wins, also below its folder.
        assertEquals(Language.KOTLIN, InventoryScanner.entryForPath(root, "src/main/keep.gen.kt", pruner)?.language)
        assertNull(InventoryScanner.entryForPath(root, "src/main/gen/G.kt", pruner))
        // The lambda supplies the file's text for shebang detection; the deeper folder, which does
        // not exist, still falls under the !keep.gen.kt rule.
        assertEquals(Language.KOTLIN, InventoryScanner.detectLanguageIfAllowed(root, "src/main/deeper/keep.gen.kt", pruner) { "" })
        write(folder, "outside/A.kt")
        // A path leaving the root is refused even by a pruner that prunes nothing.
        assertNull(InventoryScanner.entryForPath(root, "../outside/A.kt", Pruner { _, _ -> false }))
        // Matches the root's *.gen.kt with no nearer rule to re-include it.
        assertNull(InventoryScanner.detectLanguageIfAllowed(root, "src/x.gen.kt", pruner) { "" })
        assertEquals(Language.PYTHON, InventoryScanner.detectLanguageIfAllowed(root, "tools/run", pruner) { "#!/usr/bin/python" })
        assertEquals("Root.java", InventoryScanner.relativePath(root, "src/../Root.java"))
        // project2 starts with the root's folder name but is a sibling, so it is outside.
        assertNull(InventoryScanner.relativePath(root, "../project2/A.kt"))
        assertNull(InventoryScanner.resolveInside(root, "src/../../x"))
    }
}
