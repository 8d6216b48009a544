/*
 * Declares the Exposed table for type references, one row per reference with its file id, line,
 * kind, optional qualifier and alias, and family.
 */
package app.index

import org.jetbrains.exposed.v1.core.Table

/**
 * Per-file type references, indexed by name and by alias.
 */
object TypeRefs : Table("type_refs") {
  val fileId = integer("file_id").index()
  val name = varchar("name", 300)
  val line = integer("line")
  val kind = varchar("kind", 20)
  val qualifier = varchar("qualifier", 1024).nullable()
  val alias = varchar("alias", 300).nullable()
  val family = varchar("family", 20)

  /**
   * The index is non-unique, because many files and lines can name the same type.
   */
  init { index("type_refs_name", false, name) }
  init { index("type_refs_alias", false, alias) }
}
