/*
 * In-memory response cache keyed first by group, then by key. Each group is an LruCacheMap capped
 * at 100 entries. Expired entries are removed lazily when read, and get and put both copy the byte
 * arrays, so outside changes never reach stored data. Every public method synchronizes on the
 * instance; other code reaches the cache through the static instance field.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * API レスポンスの保持を行うモジュール。メモリ上のみ（アプリケーションの生存中のみ）保持され、再起動などでは保持されない。
 * 
 */
public final class ResponseCache {
  public static ResponseCache instance;

  private Map<String, Map<String, CacheEntry>> entries;

  public ResponseCache() {
    entries = new HashMap<String, Map<String, CacheEntry>>();
  }

  /**
   * 
   * キャッシュを引き出す
   * 
   * @param cacheGroup キャッシュを使用するグループ
   * @param cacheKey 保持するデータの識別キー
   * @return キャッシュがない場合、もしくは期限切れの場合はnull
   */
  public synchronized byte[] get(String cacheGroup, String cacheKey) {
    // Checking containsKey first stops a lookup of an unknown group from creating an empty group.
    if ((cacheKey == null) || !this.entries.containsKey(cacheGroup)) {
      return null;
    }
    Map<String, CacheEntry> group = getOrCreateGroup(cacheGroup);

    CacheEntry entry = group.get(cacheKey);

    // An entry counts as expired once its expiry is at or before now. An expiry of 1,000 read at
    // time 1,000 returns null and removes the entry.
    if ((entry != null) && (entry.expiryTime <= System.currentTimeMillis())) {
      // 保持期間が過ぎたので消す
      group.remove(cacheKey);
      entry = null;
    }

    if (entry != null) {
      byte[] data = entry.data;
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      return copy;
    } else {
      return null;
    }
  }

  /**
   * キャッシュを保持する
   * 
   * @param cacheGroup キャッシュを使用するグループ
   * @param cacheKey 保持するデータの識別キー
   * @param data 保持するデータ
   * @param expiryTime 有効期限の時刻(ミリ秒)
   */
  public synchronized void put(
      String cacheGroup, String cacheKey, byte[] data, long expiryTime) {
    byte[] copy = new byte[data.length];
    System.arraycopy(data, 0, copy, 0, data.length);

    // キャッシュに登録
    Map<String, CacheEntry> group = getOrCreateGroup(cacheGroup);
    CacheEntry entry = new CacheEntry(copy, expiryTime);
    // Putting an existing key replaces its entry but keeps its original eviction position in the
    // insertion-ordered map.
    group.put(cacheKey, entry);
  }

  /**
   * キャッシュを削除する
   * 
   * @param cacheGroup キャッシュを使用するグループ
   */
  public synchronized void removeGroup(String cacheGroup) {
    entries.remove(cacheGroup);
  }

  /**
   * キャッシュを全消去する
   */
  public synchronized void clear() {
    entries.clear();
  }

  private Map<String, CacheEntry> getOrCreateGroup(String cacheGroup) {
    Map<String, CacheEntry> group = entries.get(cacheGroup);
    if (group == null) {
      // The limit of 100 applies per group; adding a 101st key evicts that group's oldest
      // insertion.
      group = new LruCacheMap<String, CacheEntry>(100);
      entries.put(cacheGroup, group);
    }
    return group;
  }
}
