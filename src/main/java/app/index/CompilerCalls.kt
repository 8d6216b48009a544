package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Compiler-derived call edges per indexer, keyed by [callKey], with an optionally resolved target.
 */
object CompilerCalls : Table("compiler_calls") {
  val indexer = varchar("indexer", 60).index()
  val callKey = varchar("call_key", 700)
  /**
   * Target id and path stay null when the call edge has no resolved target.
   */
  val targetId = varchar("target_id", 32).nullable()
  val targetPath = varchar("target_path", 1024).nullable()
}
