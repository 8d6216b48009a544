package app.index

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.ignore.IgnoreNode

/** The `.gitignore` rules of [root] and of the folders below it. */
class IgnoreMatcher(root: Path) : Pruner {
    private val rootDir = root.toAbsolutePath().normalize()
    private val loaded = ConcurrentHashMap<Path, IgnoreNode>()

    /** The rules of every folder from [path]'s own up to the root; a deeper rule wins. */
    override fun isIgnored(path: Path, isDirectory: Boolean): Boolean {
        var dir = path.toAbsolutePath().normalize().parent
        while (dir != null && dir.startsWith(rootDir)) {
            check(rulesOf(dir), dir, path, isDirectory)?.let { return it }
            dir = dir.parent
        }
        return false
    }

    /** The rules of [dir]'s own `.gitignore`, read once. */
    private fun rulesOf(dir: Path): IgnoreNode = loaded.computeIfAbsent(dir) { load(it) ?: IgnoreNode() }

    /**
     * The rules in force during a walk: those of [matcher]'s root and of every directory entered
     * and not yet left. A deeper rule wins.
     */
    class IgnoreScope(private val matcher: IgnoreMatcher) {
        private val entered = ArrayDeque<Pair<Path, IgnoreNode?>>()

        fun enter(dir: Path) {
            val absolute = dir.toAbsolutePath().normalize()
            entered.addLast(absolute to if (absolute == matcher.rootDir) null else matcher.rulesOf(absolute))
        }

        fun exitDirectory() {
            entered.removeLastOrNull()
        }

        fun excludes(path: Path, isDirectory: Boolean): Boolean {
            for ((dir, rules) in entered.asReversed()) {
                check(rules, dir, path, isDirectory)?.let { return it }
            }
            return matcher.isIgnored(path, isDirectory)
        }
    }

    private companion object {
        fun load(dir: Path): IgnoreNode? {
            val file = dir.resolve(".gitignore")
            if (!Files.isRegularFile(file)) return null
            return IgnoreNode().apply { Files.newInputStream(file).use { parse(it) } }
        }

        /** The verdict of [rules] in [dir] on [path], or null when they say nothing of it. */
        fun check(rules: IgnoreNode?, dir: Path, path: Path, isDirectory: Boolean): Boolean? {
            val absolute = path.toAbsolutePath().normalize()
            if (rules == null || absolute == dir || !absolute.startsWith(dir)) return null
            return rules.checkIgnored(dir.relativize(absolute).toString().replace('\\', '/'), isDirectory)
        }
    }
}
