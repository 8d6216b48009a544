/*
 * Builds a file inventory limited to a set of directory prefixes, and falls back to a delegate
 * strategy when no usable prefix remains. scan picks the delegate, either the one given or one
 * chosen for the folder. It then either filters the git index listing through matches or walks
 * only the prefix directories on disk, optionally adding files that sit directly in the root.
 * Either way it trims the result to maxFiles with prioritizeEntries and sorts it by path. During a
 * walk, one ordered map is shared by the root listing and every prefix walk, so for duplicate
 * paths the first entry wins, and one cap stops all walking.
 */
package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry
import com.c0x12c.codeindexer.inventory.InventoryResult
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class PartitionedInventory(
    private val prefixes: Set<String> = emptySet(),
    private val includeRootFiles: Boolean = true,
    private val delegate: InventoryStrategy? = null,
) : InventoryStrategy {
    private val name = "partitioned"

    /**
     * Trims each prefix, turns backslashes into slashes and strips outer slashes, then drops empty
     * prefixes and any with a ".." start or segment. Example: " \src\main\ " becomes "src/main",
     * and "a/../b" is removed because "/a/../b/" contains "/../".
     */
    private val normalizedPrefixes = prefixes
        .map { it.trim().replace('\\', '/').trim('/') }
        .filter { it.isNotEmpty() && !it.startsWith("..") && !"/$it/".contains("/../") }
        .toSet()

    override fun scan(
        inputDir: Path,
        maxFiles: Int,
    ): InventoryResult {
        if (!Files.isDirectory(inputDir)) {
            throw ScanException.FolderNotFound(inputDir)
        }
        val delegate = this.delegate ?: InventoryScanner.chooseStrategy(inputDir)
        // When normalization dropped every prefix, the delegate runs unfiltered.
        if (normalizedPrefixes.isEmpty()) {
            return delegate.scan(inputDir, maxFiles)
        }

        // Only a git delegate switches to the index listing; any other delegate is bypassed in
        // favour of a direct walk.
        val entries =
            if (delegate is GitInventoryScanner) {
                listGitEntries(inputDir)
            } else {
                walkFiles(inputDir, maxFiles)
            }
        // A negative maxFiles counts as zero, which gives an empty result that is marked partial
        // only if something matched.
        val safeMaxFiles = maxFiles.coerceAtLeast(0)
        val truncated = entries.size > safeMaxFiles
        if (safeMaxFiles == 0) {
            return InventoryResult(emptyList(), isPartial = entries.isNotEmpty())
        }
        val selected =
            if (truncated) {
                // The walk may gather up to four times maxFiles, so prioritizeEntries chooses from
                // a wider pool: maxFiles 10 lets up to 40 entries compete.
                InventoryScanner.prioritizeEntries(entries, entries.mapTo(HashSet()) { it.path }, safeMaxFiles)
            } else {
                entries
            }
        return InventoryResult(selected.sortedWith(EntryPathComparator()), isPartial = truncated)
    }

    private fun listGitEntries(inputDir: Path): List<InventoryEntry> {
        // Lists the index without blob ids, and a null from open becomes NotGitRepo.
        val indexed = FileCounter.open(inputDir)?.use { it.listEntries(includeBlobOids = false) }
            ?: throw ScanException.NotGitRepo(inputDir)
        return indexed.mapNotNull { entry ->
            if (entry.symlink) return@mapNotNull null
            if (!matches(entry.path, normalizedPrefixes, includeRootFiles)) return@mapNotNull null
            // Drops an entry if some directory segment is an ignored name at any depth, so
            // "src/build/x.kt" is dropped when "build" is ignored.
            val segmentEnd = entry.path.lastIndexOf('/')
            if (segmentEnd >= 0) {
                val directories = entry.path.substring(0, segmentEnd).split('/')
                if (directories.any(ProjectFileFilters.getIgnoredDirNames()::contains)) return@mapNotNull null
            }
            val name = entry.path.substring(segmentEnd + 1)
            val language =
                InventoryScanner.detectLanguage(name) {
                    InventoryScanner.readHead(inputDir.resolve(entry.path))
                } ?: return@mapNotNull null
            InventoryEntry(
                path = entry.path,
                absolutePath = inputDir.resolve(entry.path),
                language = language,
                size = entry.size,
                modifiedAtEpochMs = entry.modifiedMillis,
            )
        }
    }

    private fun walkFiles(
        inputDir: Path,
        maxFiles: Int,
    ): List<InventoryEntry> {
        val root = inputDir.toAbsolutePath().normalize()
        val result = linkedMapOf<String, InventoryEntry>()
        // Caps collection at 1 when maxFiles is not positive, otherwise at four times maxFiles,
        // computed in Long so large values cannot overflow Int.
        val limit = if (maxFiles <= 0) 1L else maxFiles.toLong() * 4

        // Root files are checked with a matcher that has no directory scope, and listing errors
        // simply end the root pass.
        val rootMatcher = IgnoreMatcher(inputDir)
        if (includeRootFiles) {
            // Failures while listing the root directory are ignored.
            runCatching {
                Files.newDirectoryStream(inputDir).use { children ->
                    for (child in children) {
                        val attributes =
                            runCatching {
                                Files.readAttributes(child, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                            }.getOrNull() ?: continue
                        if (!attributes.isRegularFile) continue
                        val entry =
                            InventoryScanner.createEntry(inputDir, child, attributes) {
                                rootMatcher.isIgnored(it, false)
                            } ?: continue
                        result.putIfAbsent(entry.path, entry)
                        // Reaching the cap here returns at once and skips every prefix walk.
                        if (result.size >= limit) return result.values.toList()
                    }
                }
            }
        }

        // Walks only outermost prefixes, so a nested prefix is covered once through its ancestor.
        for (prefix in dropNested(normalizedPrefixes)) {
            val absolute = InventoryScanner.resolveInside(inputDir, prefix) ?: continue
            // Skips prefixes that resolve outside the root, are not real directories (links are
            // not followed), or contain an ignored segment.
            if (!absolute.toAbsolutePath().normalize().startsWith(root)) continue
            if (!Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS) || hasExcludedSegment(prefix)) continue
            // A fresh scope per prefix; enter in preVisitDirectory and exitDirectory in
            // postVisitDirectory keep it in step with depth, and a skipped subtree never reaches
            // postVisitDirectory, so the two stay balanced.
            val scope = IgnoreMatcher.IgnoreScope(IgnoreMatcher(inputDir))
            Files.walkFileTree(
                absolute,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(
                        dir: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult =
                        if (
                            dir.fileName.toString() in ProjectFileFilters.getIgnoredDirNames() ||
                            scope.excludes(dir, isDirectory = true)
                        ) {
                            FileVisitResult.SKIP_SUBTREE
                        } else {
                            scope.enter(dir)
                            FileVisitResult.CONTINUE
                        }

                    override fun postVisitDirectory(
                        dir: Path,
                        exc: IOException?,
                    ): FileVisitResult {
                        scope.exitDirectory()
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(
                        file: Path,
                        attrs: BasicFileAttributes,
                    ): FileVisitResult {
                        val entry =
                            InventoryScanner.createEntry(inputDir, file, attrs) { scope.excludes(it, isDirectory = false) }
                                ?: return FileVisitResult.CONTINUE
                        result.putIfAbsent(entry.path, entry)
                        // TERMINATE ends only this prefix's walk; the check after the walk stops
                        // the remaining prefixes.
                        return if (result.size >= limit) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                    }

                    // Unreadable files are skipped instead of aborting the walk.
                    override fun visitFileFailed(
                        file: Path,
                        exc: IOException,
                    ): FileVisitResult = FileVisitResult.CONTINUE
                },
            )
            if (result.size >= limit) break
        }
        return result.values.toList()
    }

    /**
     * Plain String order, so "B/x" sorts before "a/x".
     */
    private class EntryPathComparator : Comparator<InventoryEntry> {
        override fun compare(
            left: InventoryEntry,
            right: InventoryEntry,
        ): Int = compareValues(left.path, right.path)
    }

    companion object {
        fun matches(
            path: String,
            prefixes: Set<String>,
            includeRootFiles: Boolean,
        ): Boolean {
            // Without prefixes every path matches, and a path without '/' is a root file governed
            // only by includeRootFiles.
            if (prefixes.isEmpty()) return true
            if (!path.contains('/')) return includeRootFiles
            // Matches on a segment boundary: "src" accepts "src/a.kt" but not "srcx/a.kt".
            return prefixes.any { prefix -> path == prefix || path.startsWith("$prefix/") }
        }

        private fun dropNested(prefixes: Set<String>): List<String> {
            // Sorting puts each parent before its children: {"a/b", "a", "ab"} sorts to "a",
            // "a/b", "ab" and keeps "a" and "ab".
            val sorted = prefixes.sorted()
            val kept = ArrayList<String>(sorted.size)
            for (prefix in sorted) {
                if (kept.none { parent -> prefix == parent || prefix.startsWith("$parent/") }) {
                    kept.add(prefix)
                }
            }
            return kept
        }

        private fun hasExcludedSegment(prefix: String): Boolean = prefix.split('/').any(ProjectFileFilters.getIgnoredDirNames()::contains)
    }
}
