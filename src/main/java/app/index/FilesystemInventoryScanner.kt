/*
 * Lists the files under a root directory for the inventory. It walks the tree with
 * InventoryWalkVisitor, which fills a shared entry list and stops at four times the requested
 * limit. When more files than the limit are found, symbol names read from the index choose which
 * entries are kept. Every non-empty result is sorted by path.
 */
package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry
import com.c0x12c.codeindexer.inventory.InventoryResult
import java.nio.file.Files
import java.nio.file.Path

object FilesystemInventoryScanner : InventoryStrategy {
    private val strategyName = "walk"

    override fun scan(root: Path, limit: Int): InventoryResult {
        if (!Files.isDirectory(root)) {
            throw ScanException.FolderNotFound(root)
        }
        val entries = ArrayList<InventoryEntry>()
        // For example, a limit of 50 gives a cap of 200. A limit of zero or less gives a cap of 0,
        // so the walk ends at the first accepted file.
        val cap: Long = if (limit <= 0) 0L else limit.toLong() * 4
        val scope = IgnoreMatcher.IgnoreScope(IgnoreMatcher(root))
        val visitor = InventoryWalkVisitor(root, scope, entries, cap)
        Files.walkFileTree(root, visitor)
        // With a cap of 0, truncated reports only whether any file was accepted. The entry list is
        // never returned in this case.
        if (limit <= 0) return InventoryResult(emptyList(), visitor.truncated)
        if (entries.size <= limit && !visitor.truncated) {
            return InventoryResult(entries.sortedWith(PathOrderComparator()), false)
        }
        val names: Set<String> = collectSymbolNames(root)
        // This path runs when entries exceed the limit or the walk stopped early, so the result is
        // flagged truncated even if nothing was dropped here.
        val capped: List<InventoryEntry> = InventoryScanner.prioritizeEntries(entries, names, limit)
        return InventoryResult(capped.sortedWith(PathOrderComparator()), true)
    }

    /**
     * Names from the default index; if that yields nothing, the names merged
     * from the indexes of up to 15 listed names.
     */
    private fun collectSymbolNames(root: Path): Set<String> {
        // Any failure opening or reading the index becomes null and counts as no names. The
        // fallback below treats failures the same way.
        val rootNames = runCatching { SymbolNameIndex.open(root)?.use { it.readNames() } }.getOrNull()
        if (!rootNames.isNullOrEmpty()) return rootNames
        val folderNames = FileLister.listNames(root)
        val topLevel: List<String> = folderNames.filter { it.isNotEmpty() }.take(15)
        if (topLevel.isEmpty()) return emptySet()
        val combined = HashSet<String>()
        for (name in topLevel) {
            val found = runCatching { SymbolNameIndex.open(root, name)?.use { it.readNames() } }.getOrNull()
                ?: emptySet()
            combined.addAll(found)
        }
        return combined
    }
}
