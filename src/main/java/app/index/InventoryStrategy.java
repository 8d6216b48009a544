package app.index;

import com.c0x12c.codeindexer.inventory.InventoryResult;

import java.nio.file.Path;

public interface InventoryStrategy {
  InventoryResult scan(Path projectRoot, int maxFiles);

  /** Default-argument bridge: bit 2 of the mask selects the default maxFiles. */
  static InventoryResult scan(InventoryStrategy scanner, Path projectRoot, int maxFiles, int mask, Object marker) {
    // A non-null marker means a super call, which this bridge rejects.
    if (marker != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: list");
    }
    // Bit 2 set means maxFiles was omitted, so 50000 replaces the passed value.
    if ((mask & 2) != 0) {
      maxFiles = 50000;
    }
    return scanner.scan(projectRoot, maxFiles);
  }
}
