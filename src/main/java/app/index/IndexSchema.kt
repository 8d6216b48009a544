package app.index

import com.c0x12c.sqlite.SqliteDatabase

/** Schema of the compiler index database. */
object IndexSchema {
  /**
   * This database's schema at version 1, covering the compiler tables.
   */
  val schema: SqliteDatabase.Schema =
    SqliteDatabase.Schema(
      version = 1,
      tables = listOf(CompilerRuns, CompilerFiles, CompilerCalls, CompilerSymbols),
      recreateOnMismatch = true,
    )
}
