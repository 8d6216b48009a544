package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry
import com.c0x12c.codeindexer.inventory.InventoryResult
import com.c0x12c.sourceparser.Language
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Walks a project folder and finds the source files the index will search, and resolves single
 * paths inside a project with the same filtering.
 */
object InventoryScanner {

    /** Auto cutoff: a folder whose prepass count exceeds this is treated as large. */
    internal const val GIT_PREPASS_CAP = 25_000

    /** Picks the inventory strategy by project size: Git for large projects, filesystem otherwise. */
    fun chooseStrategy(folder: Path): InventoryStrategy = when {
        (FileCounter.count(folder) ?: 0) > GIT_PREPASS_CAP -> GitInventoryScanner()
        else -> FilesystemInventoryScanner
    }

    /** Entry point: pick the strategy by project size and run it. */
    fun scanFolder(folder: Path, limitFiles: Int = 50_000): InventoryResult =
        chooseStrategy(folder).scan(folder, limitFiles)

    /**
     * Caps a candidate list at [limit] with a deterministic priority order: prefer paths already
     * in [currentPaths], then shallower paths, then lexicographic.
     */
    fun prioritizeEntries(
        entries: List<InventoryEntry>,
        currentPaths: Set<String>,
        limit: Int,
    ): List<InventoryEntry> = entries
        .sortedWith(
            compareBy<InventoryEntry> { it.path !in currentPaths }
                .thenBy { it.path.count { char -> char == '/' } }
                .thenBy { it.path },
        )
        .take(limit)

    /**
     * Builds an [InventoryEntry] for a regular, non-ignored file, or returns null when the file is
     * not a regular file, is ignored, or has no known language. [ignored] tests a path against the
     * effective prune rules.
     */
    fun createEntry(
        root: Path,
        file: Path,
        attrs: BasicFileAttributes,
        ignored: (Path) -> Boolean,
    ): InventoryEntry? {
        if (!attrs.isRegularFile || ignored(file)) {
            return null
        }
        // readHead runs only if detection invokes the lambda, so a file identified by its name is
        // never opened.
        val language = detectLanguage(file.fileName.toString()) { readHead(file) } ?: return null
        return InventoryEntry(
            path = root.relativize(file).toString().replace('\\', '/'),
            absolutePath = file,
            language = language,
            size = attrs.size(),
            modifiedAtEpochMs = attrs.lastModifiedTime().toMillis(),
        )
    }

    /** Resolves [path] to a forward-slash path relative to [root], or null if it escapes the root. */
    fun relativePath(root: Path, path: String): String? {
        val rootAbs = root.toAbsolutePath().normalize()
        val resolved = rootAbs.resolve(path).normalize()
        // Path.startsWith compares whole name elements, so with root /p the input "../p2/x"
        // normalizes to /p2/x and is rejected, not treated as inside /p. Equality with the root
        // rejects "" and ".".
        if (resolved == rootAbs || !resolved.startsWith(rootAbs)) return null
        return rootAbs.relativize(resolved).toString().replace('\\', '/')
    }

    /**
     * Resolves [relativePath] to a path under [root], guarding against path traversal:
     * it rejects blank input, anything that resolves to the root itself, and anything that escapes
     * the root (e.g. `../secret`).
     */
    fun resolveInside(root: Path, relativePath: String): Path? {
        val rootAbs = root.toAbsolutePath().normalize()
        val resolved = rootAbs.resolve(relativePath).normalize()
        // Blank or "." input normalizes to the root itself and is rejected. "a/../../x" climbs
        // above the root and fails startsWith.
        if (resolved == rootAbs || !resolved.startsWith(rootAbs)) return null
        // The result is rebuilt from [root], not rootAbs, so its parent chain reaches [root]
        // exactly. The ancestor loops rely on this to stop.
        return root.resolve(rootAbs.relativize(resolved))
    }

    /**
     * Builds an [InventoryEntry] for a single [relativePath] under [root], applying the same
     * filtering the full walk does (prune dirs, symlinks, prune-matcher, language) but without
     * enumerating the rest of the project. Null when the path is pruned, unknown-language, escapes
     * the root, or does not exist.
     */
    fun entryForPath(root: Path, relativePath: String, pruner: Pruner): InventoryEntry? {
        val absolute = resolveInside(root, relativePath) ?: return null

        // Re-apply the ancestor-prune, symlink, and prune-matcher filtering per segment, so a
        // path under a pruned, symlinked or prune-matched directory is not indexed. The file path
        // itself is checked by createEntry.
        var current = absolute.parent
        // Stops before [root], so the root's own name is never checked against ignoredDirNames.
        while (current != null && current != root) {
            if (current.fileName.toString() in ProjectFileFilters.getIgnoredDirNames() ||
                Files.isSymbolicLink(current) ||
                pruner.isIgnored(current, isDirectory = true)
            ) {
                return null
            }
            current = current.parent
        }

        val attrs = try {
            // NOFOLLOW_LINKS makes a symlinked file report as a link rather than a regular file,
            // so createEntry returns null for it.
            Files.readAttributes(absolute, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (_: IOException) {
            // A missing or unreadable file yields null rather than an exception.
            return null
        }
        return createEntry(root, absolute, attrs) { path ->
            pruner.isIgnored(path, isDirectory = false)
        }
    }

    /**
     * Detects the language of a file by its name, or null for minified, bundled and declaration
     * files and for excluded file names. [content] supplies the file's text when needed.
     */
    fun detectLanguage(fileName: String, content: () -> String?): Language? {
        // These suffixes are rejected before Language.detect sees the name, whatever language they
        // would match.
        if (fileName.endsWith(".min.js") ||
            fileName.endsWith(".bundle.js") ||
            fileName.endsWith(".d.ts") ||
            fileName.endsWith(".min.css")
        ) {
            return null
        }
        if (fileName in ProjectFileFilters.getLockFileNames()) {
            return null
        }
        return Language.detect(fileName) { content() }
    }

    /**
     * Pruner-gated language detection for one path. Re-applies the pruner before accepting the
     * path as indexable. Null when the path escapes [root], is pruned, ignored, or has no known
     * language.
     */
    fun detectLanguageIfAllowed(
        root: Path,
        relative: String,
        pruner: Pruner,
        content: () -> String?,
    ): Language? {
        val absolute = resolveInside(root, relative) ?: return null

        // Match the walk's filtering: never index a path under a pruned
        // ancestor or that the pruner ignores.
        var current = absolute.parent
        while (current != null && current != root) {
            if (current.fileName.toString() in ProjectFileFilters.getIgnoredDirNames() ||
                pruner.isIgnored(current, isDirectory = true)
            ) {
                return null
            }
            current = current.parent
        }
        // The file itself is tested as a non-directory after every ancestor has passed.
        if (pruner.isIgnored(absolute, isDirectory = false)) return null

        return detectLanguage(absolute.fileName.toString(), content)
    }

    /** Reads the first 16,000 bytes of [path] as UTF-8 text, or an empty string when it cannot be read. */
    fun readHead(path: Path): String = runCatching {
        // At most 16,000 bytes are read. A multi-byte character cut at that boundary decodes as a
        // replacement character.
        Files.newInputStream(path).use { stream ->
            String(stream.readNBytes(16_000), Charsets.UTF_8)
        }
    }.getOrDefault("")
}
