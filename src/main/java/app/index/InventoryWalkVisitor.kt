/*
 * Walks a directory tree for FilesystemInventoryScanner, appending accepted files to a list that
 * the caller owns and reads after the walk. It keeps the ignore scope in step with the walk: the
 * scope is entered on each directory that is not skipped and exited after that directory's
 * contents.
 */
package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Collects inventory entries, skipping ignored directories, and stops once [cap] entries are held. */
internal class InventoryWalkVisitor(
    private val root: Path,
    private val scope: IgnoreMatcher.IgnoreScope,
    private val entries: MutableList<InventoryEntry>,
    private val cap: Long,
) : SimpleFileVisitor<Path>() {
    /**
     * FilesystemInventoryScanner reads this after walkFileTree returns to decide whether to
     * prioritize entries.
     */
    var truncated = false
        private set

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root itself is never skipped, even if its name matches an ignored directory name.
        if (dir != root) {
            val ignored =
                ProjectFileFilters.getIgnoredDirNames().contains(dir.fileName.toString()) ||
                    scope.excludes(dir, isDirectory = true)
            if (ignored) return FileVisitResult.SKIP_SUBTREE
        }
        // Skipped directories get no postVisitDirectory call from walkFileTree, so enter and
        // exitDirectory stay paired.
        scope.enter(dir)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        scope.exitDirectory()
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        val entry: InventoryEntry = InventoryScanner.createEntry(root, file, attrs) { path ->
            scope.excludes(path, isDirectory = false)
        } ?: return FileVisitResult.CONTINUE
        // The cap is checked only after another file is accepted. With a cap of 400 and exactly
        // 400 files, truncated stays false.
        if (entries.size.toLong() >= cap) {
            truncated = true
            return FileVisitResult.TERMINATE
        }
        entries.add(entry)
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable files are passed over so that one failure does not abort the walk.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
}
