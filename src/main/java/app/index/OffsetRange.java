/*
 * Immutable pair of long start and end offsets, stored exactly as passed to the constructor.
 */
package app.index;

public final class OffsetRange {
  private final long startOffset;
  private final long endOffset;

  public OffsetRange(long startOffset, long endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public final long getStartOffset() {
    return startOffset;
  }

  public final long getEndOffset() {
    return endOffset;
  }
}
