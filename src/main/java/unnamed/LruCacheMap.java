package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API レスポンスの保持結果を保持する Map object。上限を超えると挿入順で最も古いものから削除する。
 */
public final class LruCacheMap<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 1L;
  private int maxEntries = 100; // 保持の最大数

  public LruCacheMap(int maxEntries) {
    super();
    this.maxEntries = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Runs after each insert and drops the eldest insertion once size exceeds maxEntries.
    // Putting an existing key again does not change its position.
    return size() > maxEntries;
  }
}
