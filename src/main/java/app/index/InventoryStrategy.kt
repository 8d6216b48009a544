/*
 * Contract for listing a project's source files under a file limit, 50,000 by default.
 */
package app.index

import com.c0x12c.codeindexer.inventory.InventoryResult
import java.nio.file.Path

interface InventoryStrategy {
  fun scan(projectRoot: Path, maxFiles: Int = 50_000): InventoryResult
}
