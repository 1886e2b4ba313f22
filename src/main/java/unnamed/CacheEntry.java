/*
 * Holds one cached response body and the epoch-millisecond time at which it expires.
 */
package unnamed;

public final class CacheEntry {
  byte[] data;
  long expiryTime;

  public CacheEntry(byte[] data, long expiryTime) {
    this.data = data;
    this.expiryTime = expiryTime;
  }
}
