package app.index

import com.c0x12c.codeindexer.inventory.InventoryEntry

/** Orders entries by path. */
internal class PathSortComparator : Comparator<InventoryEntry> {
    /**
     * Compares by path alone, so equal paths rank as equal.
     */
    override fun compare(a: InventoryEntry, b: InventoryEntry) = compareValues(a.path, b.path)
}
