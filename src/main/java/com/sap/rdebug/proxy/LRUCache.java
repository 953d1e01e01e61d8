package com.sap.rdebug.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access order (true) makes reads move entries to the end, so the eldest entry is the least
 * recently used.
 */
public class LRUCache<K,V> extends LinkedHashMap<K,V>{
  private static final long serialVersionUID = -6009802469563652889L;
  private static final float DEFAULT_LOAD_FACTOR = 0.75f;
  private static final int DEFAULT_INITIAL_CAPACITY = 16;
  private final int maxSize;

  public LRUCache(int maxSize, int initialCapacity, float loadFactor) {
        super( initialCapacity, loadFactor, true);
        this.maxSize = maxSize;
  }

  public LRUCache(int maxSize, int initialCapacity){
    this(maxSize, initialCapacity, DEFAULT_LOAD_FACTOR);
  }

  public LRUCache(int maxSize){
    this(maxSize,DEFAULT_INITIAL_CAPACITY);
  }

  @Override
  final protected boolean removeEldestEntry(Map.Entry<K,V> eldest){
    if(isEntryRemovable(eldest))
      return true;
    return this.size() > maxSize;
  }

  /**
   * Override the method to provide your own logic to determine
   * whether entry is removable or not by any reason.
   * Return false by default.
   */
  protected boolean isEntryRemovable(Map.Entry<K,V> eldest){
    return false;
  }
}
