/*
 * Stands in for the host type com.atlassian.cache.CacheFactory so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

public interface CacheFactory {

    <K, V> Cache<K, V> getCache(String name);

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
