package app.index

import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** Reads the index of the Git repository around [folder], keeping the entries under it. */
class FileCounter private constructor(private val repository: Repository, private val folder: Path) : Closeable {

    /** An index entry; [path] is relative to the folder, [blobOid] only when asked for. */
    class Entry(
        val path: String,
        val size: Long,
        val modifiedMillis: Long,
        val symlink: Boolean,
        val blobOid: String?,
    )

    /** The entries under the folder, or null when the index cannot be read. */
    fun listEntries(includeBlobOids: Boolean): List<Entry>? {
        val cache = try {
            repository.readDirCache()
        } catch (_: IOException) {
            return null
        }
        val prefix = repository.workTree.toPath().toRealPath().relativize(folder).toString().replace('\\', '/')
        val under = if (prefix.isEmpty()) "" else "$prefix/"
        return (0 until cache.entryCount).map(cache::getEntry)
            .filter { it.pathString.startsWith(under) }
            .map {
                Entry(
                    it.pathString.substring(under.length),
                    it.length.toLong(),
                    it.lastModifiedInstant.toEpochMilli(),
                    it.fileMode == FileMode.SYMLINK,
                    if (includeBlobOids) it.objectId.name() else null,
                )
            }
    }

    override fun close() = repository.close()

    companion object {
        /** The reader of the repository around [folder], or null outside any repository. */
        fun open(folder: Path): FileCounter? {
            if (!Files.isDirectory(folder)) return null
            val real = folder.toRealPath()
            val builder = FileRepositoryBuilder().findGitDir(real.toFile())
            if (builder.gitDir == null) return null
            return FileCounter(builder.build(), real)
        }

        /** How many index entries lie under [folder]; null outside any repository. */
        fun count(folder: Path): Int? = open(folder)?.use { it.listEntries(false)?.size }
    }
}
