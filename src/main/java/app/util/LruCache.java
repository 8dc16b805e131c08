/*
 * A LinkedHashMap kept in access order that drops the least recently used entry as soon as it
 * holds more than maxSize entries.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {
   private final int maxSize;

   public LruCache(int maxSize) {
      // The true flag selects access order, so get moves an entry to the newest end. Capacity
      // maxSize+1 leaves room for the entry that triggers eviction.
      super(maxSize + 1, 0.75F, true);
      this.maxSize = maxSize;
   }


   @Override
   protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      // Checked after each insert: with maxSize 20, the 21st distinct key evicts the oldest one.
      return this.size() > this.maxSize;
   }
}
