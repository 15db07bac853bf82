package unnamed;

/**
 * One SaveStore index entry: the record id, the key and, where the store keeps it, the value.
 */
public final class CacheEntry {
  public final int id;
  public final String key;
  private final byte[] data;
  private boolean synced;

  public CacheEntry(int id, String key, byte[] data) {
    this.id = id;
    this.key = key;
    this.data = data;
  }

  public final byte[] getData() {
    return this.data;
  }

  public final int getLength() {
    return this.data.length;
  }

  // the entry has reached the record store
  public final void markSynced() {
    this.synced = true;
  }
}
