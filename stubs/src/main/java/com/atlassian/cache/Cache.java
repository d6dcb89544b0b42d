/*
 * Stands in for the host type com.atlassian.cache.Cache so the code compiles and runs outside the host;
 * the host supplies the real type at run time.
 */
package com.atlassian.cache;

public interface Cache<K, V> {

    /** Null when absent (and no loader gives a value). */
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
