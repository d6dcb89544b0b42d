/*
 * Stand-in support (no host type): a named cache of the stand-in host: a concurrent map.
 */
package stubs.common;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.ManagedCache;

/** A miss asks the loader, if the cache has one. Statistics: entry count, hits and misses. */
public class StubCache<K, V> implements Cache<K, V>, ManagedCache {

    private final String name;
    private final Map<K, V> entries = new ConcurrentHashMap<>();
    private volatile CacheLoader<K, V> loader;
    private long hits;
    private long misses;

    public StubCache(String name) {
        this.name = name;
    }

    void setLoader(CacheLoader<K, V> loader) {
        this.loader = loader;
    }

    @Override
    public V get(K key) {
        V value = entries.get(key);
        synchronized (this) {
            if (value == null) {
                misses++;
            } else {
                hits++;
            }
        }
        CacheLoader<K, V> current = loader;
        // A loader that returns null leaves the key unstored, and get then returns null;
        // atlassian-cache, unlike this stub, does not accept null from a loader.
        if (value == null && current != null) {
            value = current.load(key);
            if (value != null) {
                entries.put(key, value);
            }
        }
        return value;
    }

    @Override
    public void put(K key, V value) {
        entries.put(key, value);
    }

    @Override
    public void remove(K key) {
        entries.remove(key);
    }

    @Override
    public synchronized SortedMap<String, Long> getStatistics() {
        SortedMap<String, Long> statistics = new TreeMap<>();
        statistics.put("size", (long) entries.size());
        statistics.put("hitCount", hits);
        statistics.put("missCount", misses);
        return statistics;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public String toString() {
        return name + entries.keySet();
    }
}
