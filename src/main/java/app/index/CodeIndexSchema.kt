package app.index

import com.c0x12c.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.Table

/** Indexed files; [skipped] holds why a file was not indexed, null when it was. */
object FileTable : Table("files") {
  val id = integer("id").autoIncrement()
  val path = varchar("path", 1024).uniqueIndex()
  val language = varchar("language", 30)
  val packageName = varchar("package", 1024).nullable()
  val hash = varchar("hash", 64)
  val skipped = varchar("skipped", 200).nullable()
  val unresolvedCalls = integer("unresolved_calls").default(0)
  val unresolvedTypes = integer("unresolved_types").default(0)

  override val primaryKey = PrimaryKey(id)
}

/** Declared symbols; [owner] is '' for a top-level symbol. */
object SymbolTable : Table("symbols") {
  val id = varchar("id", 32)
  val fileId = integer("file_id").index()
  val name = varchar("name", 300)
  val nameLower = varchar("name_lower", 300).index()
  val owner = varchar("owner", 300).default("").index()
  val kind = varchar("kind", 20)
  val language = varchar("language", 30)
  val callable = bool("callable")
  val startLine = integer("start_line")
  val endLine = integer("end_line")

  override val primaryKey = PrimaryKey(id)
}

/** Calls made by callables; [arguments] is their count, [family] the normalized language. */
object CallTable : Table("calls") {
  val callerId = varchar("caller_id", 32)
  val fileId = integer("file_id").index()
  val name = varchar("name", 300).index()
  val receiver = varchar("receiver", 300).nullable()
  val receiverType = varchar("receiver_type", 300).nullable()
  val arguments = integer("arguments")
  val line = integer("line")
  val constructs = bool("constructs")
  val family = varchar("family", 20)
}

object MetaTable : Table("meta") {
  val key = varchar("key", 100)
  val value = text("value")

  override val primaryKey = PrimaryKey(key)
}

/** Schema of a folder's code index database. */
object CodeIndexSchema {
  val schema: SqliteDatabase.Schema =
    SqliteDatabase.Schema(
      version = 1,
      tables = listOf(FileTable, SymbolTable, CallTable, TypeRefs, TypeLinks, FlowEdgeTable, MetaTable),
      recreateOnMismatch = true,
    )
}
