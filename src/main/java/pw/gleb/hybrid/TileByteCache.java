package pw.gleb.hybrid;

import android.util.LruCache;

/** Cache of encoded tiles bounded by byte size; removed buffers go back to the owner's pool. */
public final class TileByteCache extends LruCache<TileKey2, byte[]> {
  public final GlobeTiles owner;

  public TileByteCache(GlobeTiles owner) {
    // 7 MiB of encoded tile data
    super(7340032);
    this.owner = owner;
  }

  @Override
  public void entryRemoved(boolean evicted, TileKey2 key, byte[] oldValue, byte[] newValue) {
    // Runs on eviction, removal and replacement alike, so every displaced buffer goes back to the
    // pool.
    owner.bufferPool.offer(oldValue);
  }

  @Override
  public int sizeOf(TileKey2 key, byte[] value) {
    // Sizes are in bytes, so the limit bounds bytes rather than entry count.
    return value.length;
  }
}
