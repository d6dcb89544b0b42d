/*
 * Stands in for the host type com.atlassian.cache.CacheLoader so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
