/*
 * Groups parsed files with their rows, the source and other rows, names, Migrator items, and
 * symbol records keyed by parsed source.
 */
package app.index

import com.c0x12c.codeindexer.model.FileRow
import com.c0x12c.sourceparser.parse.ParsedSource

class IndexSnapshot(
    val parsedFiles: List<Pair<FileRow, ParsedSource>>,
    val sourceRows: List<FileRow>,
    val otherRows: List<FileRow>,
    val names: List<String>,
    val items: List<Migrator>,
    val symbolsByFile: Map<ParsedSource, List<SymbolRecord>>,
)
