package alt.dev.szfoundation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Map keeping at most capacity entries.
 *  When a put goes past the capacity the least recently used entry is dropped and the delegate
 *  is told.
 *
 */
public final class SZCache extends LinkedHashMap  {
  private int _capacity = 0;
  private Delegate _delegate = null;

  /**
   *  Designated.
   *
   */
  public SZCache(int capacity, Delegate delegate) {
    // The true argument orders entries by access, so a get also marks an entry as recently used.
    super(16, 0.75f, true);

    _capacity = capacity;
    _delegate = delegate;
  }

  protected boolean removeEldestEntry(Map.Entry eldest) {
    // This runs after every put, so the size passes the capacity by at most one. The delegate is
    // told before the entry goes and must not be null. With capacity 0, each put drops the entry
    // it just added.
    if (this.size() > _capacity) {
      _delegate.cacheDidReleaseObjectWithKey(this, eldest.getValue(), eldest.getKey());

      return true;
    }
    else {
      return false;
    }
  }

  // SZCache.Delegate

  public interface Delegate  {
    /**
     *  Called for an entry dropped from cache.
     *
     */
    void cacheDidReleaseObjectWithKey(SZCache cache, Object value, Object key);
  }
}
