package app.index

import java.nio.file.Path

/** Tells whether a path inside a project is left out of its inventory. */
fun interface Pruner {
    fun isIgnored(path: Path, isDirectory: Boolean): Boolean
}
