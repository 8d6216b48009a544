package app.index

import java.nio.file.Files
import java.nio.file.Path

object FileLister {
    /** The names of [root]'s top-level folders, sorted. */
    fun listNames(root: Path): List<String> =
        Files.list(root).use { children -> children.filter(Files::isDirectory).map { it.fileName.toString() }.toList() }.sorted()
}
