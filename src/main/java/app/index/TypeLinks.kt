package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Type links: one row per type reference, from a file and line to the file (and optionally the
 * symbol id) it points at.
 */
object TypeLinks : Table("type_links") {
  val fromFile = integer("from_file").index()
  val line = integer("line")
  val name = varchar("name", 300)
  val kind = varchar("kind", 20)
  val toFile = integer("to_file").index()
  /**
   * Null when the reference points only at a file, not at a specific symbol.
   */
  val toId = varchar("to_id", 32).nullable()
  val confidence = varchar("confidence", 30)
}
