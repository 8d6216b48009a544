package app.index

import java.io.IOException
import java.nio.file.Path

/**
 * A typed failure from an inventory scan. Each fault carries the user-facing sentence as its
 * [message].
 */
sealed class ScanException(message: String) : IOException(message) {
    /** The resolved [folder] does not exist or is not a directory. */
    class FolderNotFound(private val folder: Path) :
        ScanException("The folder $folder is not there, or is not a folder.")

    /** The resolved [folder] is not inside a Git repository. */
    class NotGitRepo(private val folder: Path) :
        ScanException("The folder $folder is not inside a Git repository.")
}
