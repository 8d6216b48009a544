package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Compiler-resolved symbols per indexer, with a lower-cased indexed name for lookups, the owners
 * as text, and the declaring [path]/[line].
 */
object CompilerSymbols : Table("compiler_symbols") {
  val indexer = varchar("indexer", 60).index()
  /** Lower-cased name, indexed for lookups. */
  val nameLower = varchar("name_lower", 300).index()
  /**
   * Original-case name; case-insensitive lookups go through nameLower, so both must be written
   * together.
   */
  val name = varchar("name", 300)
  val owners = text("owners")
  val kind = varchar("kind", 10)
  val path = varchar("path", 1024)
  val line = integer("line")
}
