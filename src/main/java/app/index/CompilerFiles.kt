package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Per-indexer source files with their content fingerprint ([hash]).
 */
object CompilerFiles : Table("compiler_files") {
  /**
   * Only indexer is indexed; path is neither indexed nor unique.
   */
  val indexer = varchar("indexer", 60).index()
  val path = varchar("path", 1024)
  val hash = varchar("hash", 64)
}
