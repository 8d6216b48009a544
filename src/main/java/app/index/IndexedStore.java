/*
 * Immutable pair tying an integer index to a FlowSnapshot, both fixed at construction and exposed
 * through getters.
 */
package app.index;

public final class IndexedStore {
  private final int index;
  private final FlowSnapshot store;

  public IndexedStore(int index, FlowSnapshot store) {
    this.index = index;
    this.store = store;
  }

  public final int getIndex() {
    return index;
  }

  public final FlowSnapshot getStore() {
    return store;
  }
}
