package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Per-indexer compiler run: one row per [indexer], with the tool, run time, generation and the
 * ambiguous/unmatched/stale counts.
 */
object CompilerRuns : Table("compiler_runs") {
  val indexer = varchar("indexer", 60)
  val tool = varchar("tool", 200)
  val ranAt = long("ran_at")
  val generation = varchar("generation", 40)
  val ambiguous = integer("ambiguous")
  val unmatched = integer("unmatched")
  val stale = integer("stale")

  /**
   * Keying on indexer allows one run row per indexer; a second insert for it fails.
   */
  override val primaryKey = PrimaryKey(indexer)
}
