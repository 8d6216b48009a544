package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry
import com.c0x12c.codeindexer.inventory.InventoryResult
import com.c0x12c.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the importable inventory from a Git repository's index. Symlinks and entries below
 * ignored directory names are skipped; language detection uses [InventoryScanner].
 *
 * [path] is the repository root.
 */
class GitInventoryScanner : InventoryStrategy {

  private val kind: String = "git-index"

  override fun scan(path: Path, limit: Int): InventoryResult {
    if (!Files.isDirectory(path)) throw ScanException.FolderNotFound(path)
    // A repository without a readable index is an error, not an empty result.
    val counter = FileCounter.open(path)
      ?: throw ScanException.NotGitRepo(path)
    // A readable index that yields no entry list is also reported as not a repository.
    val indexEntries = counter.use { it.listEntries(false) }
      ?: throw ScanException.NotGitRepo(path)
    val entries = indexEntries.mapNotNull { e ->
      if (e.symlink) return@mapNotNull null
      val language = detectLanguage(path, e.path) ?: return@mapNotNull null
      InventoryEntry(e.path, path.resolve(e.path), language, e.size, e.modifiedMillis)
    }
    // A negative limit is treated as zero, so any non-empty inventory reports the cap as reached.
    val capped = limit.coerceAtLeast(0)
    val capReached = entries.size > capped
    // Prioritization runs only when over the cap; the path sort below discards its order.
    val kept = if (capReached) InventoryScanner.prioritizeEntries(entries, entries.mapTo(HashSet()) { it.path }, capped) else entries
    return InventoryResult(
      kept.sortedWith(compareBy { it.path }),
      capReached,
    )
  }

  private fun detectLanguage(sourceTree: Path, relativePath: String): Language? {
    val slash = relativePath.lastIndexOf('/')
    // Only directory segments are checked: "gen/x/A.kt" is skipped if "gen" or "x" is ignored; a
    // root file never is.
    if (slash >= 0 && relativePath.substring(0, slash).split('/')
        .any { it in ProjectFileFilters.getIgnoredDirNames() }
    ) return null
    return InventoryScanner.detectLanguage(relativePath.substring(slash + 1)) {
      readHead(sourceTree, relativePath)
    }
  }

  private companion object {
    /** Reads the head of the file below [sourceTree] via [InventoryScanner.readHead]. */
    fun readHead(sourceTree: Path, relativePath: String): String =
      InventoryScanner.readHead(sourceTree.resolve(relativePath))
  }
}
