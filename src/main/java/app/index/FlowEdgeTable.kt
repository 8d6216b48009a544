package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Call links: one row per edge from a calling callable to the callable it calls or constructs.
 */
object FlowEdgeTable : Table("links") {
  val id = varchar("id", 200)
  val fromId = varchar("from_id", 32).index()
  val toId = varchar("to_id", 32).index()
  val type = varchar("type", 20)
  val label = varchar("label", 300)
  val confidence = varchar("confidence", 30)
  val line = integer("line")

  override val primaryKey = PrimaryKey(id)
}
